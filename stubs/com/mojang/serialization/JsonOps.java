/* Stand-in for DataFixerUpper's JsonOps (not the real library): the Gson format, the only one these codecs speak. */
package com.mojang.serialization;

import com.google.gson.JsonElement;

public final class JsonOps implements DynamicOps<JsonElement> {
	public static final JsonOps INSTANCE = new JsonOps();

	private JsonOps() {}
}
