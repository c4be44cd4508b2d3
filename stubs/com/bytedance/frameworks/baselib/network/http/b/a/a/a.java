// Stand-in for the vendor network library's Gson converter factory (com.bytedance.frameworks.baselib
// .network, not in the tree nor served; minified http.b.a.a.a): a(gson) parses answers with that Gson.
package com.bytedance.frameworks.baselib.network.http.b.a.a;

import com.bytedance.retrofit2.Converter;
import com.google.gson.Gson;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

public final class a extends Converter.Factory {
    private final Gson gson;

    private a(Gson gson) {
        this.gson = gson;
    }

    public static a a(Gson gson) {
        return new a(gson);
    }

    @Override
    public Converter<com.bytedance.retrofit2.c.e, ?> responseBodyConverter(Type type) {
        return body -> {
            try (Reader reader = new InputStreamReader(body.x_(), StandardCharsets.UTF_8)) {
                return gson.fromJson(reader, type);
            } catch (java.io.IOException ex) {
                throw new com.google.gson.JsonIOException(ex);
            }
        };
    }
}
