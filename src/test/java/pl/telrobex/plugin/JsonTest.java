package pl.telrobex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonTest {

    @Test
    void writesAndReadsBackTypesInOrder() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("z", "a\"b\\c\n\u0001ż");
        m.put("a", Arrays.asList(1L, -2.5, true, null, Map.of("k", List.of())));
        m.put("big", 12345678901234567890.0);
        String text = Json.write(m);
        assertEquals("{\"z\":\"a\\\"b\\\\c\\n\\u0001ż\",\"a\":[1,-2.5,true,null,{\"k\":[]}],\"big\":1.2345678901234567E19}", text);
        assertEquals(m, Json.parseObject(text));
        Map<String, Object> o = Json.parseObject(" {\"n\": 7, \"d\": 7e2, \"s\": \"\\u0041\\/\", \"o\": {}} ");
        assertEquals(7L, Json.integer(o, "n"));
        assertNull(Json.integer(o, "d"));
        assertEquals("A/", Json.str(o, "s"));
        assertNull(Json.str(o, "n"));
        assertNull(Json.bool(o, "n"));
        assertEquals(List.of(), Json.arr(o, "brak"));
        assertEquals(Map.of(), Json.obj(o.get("o")));
        assertNull(Json.obj(o.get("n")));
    }

    @Test
    void rejectsAnythingButOneObject() {
        for (String bad : Arrays.asList(null, "", "[]", "{} {}", "{\"a\":1,}", "{\"a\" 1}", "{\"a\":01}", "{\"a\":\"x",
                "{\"a\":\"\\q\"}", "{\"a\":\"\\u12\"}", "{\"a\":tru}", "{a:1}", "{\"a\":[1 2]}", "{\"a\":\"\n\"}")) {
            assertThrows(Json.JsonException.class, () -> Json.parseObject(bad), bad);
        }
    }
}
