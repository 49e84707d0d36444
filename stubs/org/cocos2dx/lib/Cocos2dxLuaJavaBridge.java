// Stand-in for cocos2d-x's Lua bridge (not served here; native in the engine): no Lua runs here, so each call is kept in `calls`
// so a run can print it.
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cocos2dxLuaJavaBridge {

    public static final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        calls.add(new Call(luaFunctionId, value));
        return 0;
    }

    public static final class Call {

        public final int luaFunctionId;
        public final String value;

        Call(int luaFunctionId, String value) {
            this.luaFunctionId = luaFunctionId;
            this.value = value;
        }

        @Override
        public String toString() {
            return luaFunctionId + ": " + value;
        }
    }
}
