/*
 * Gives Gson the full generic type BridgeMessage through an anonymous-style TypeToken subclass.
 */
package app.video;

import com.google.gson.reflect.TypeToken;
import com.openvision.come.model.BridgeMessage;

public final class BridgeMessageHolder extends TypeToken<BridgeMessage> {
}
