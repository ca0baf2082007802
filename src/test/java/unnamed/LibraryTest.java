/*
 * Unit tests of Gson-related helpers and a menu wrapper from this package, each test checking one
 * class through its public calls and a few worked values. Small nested classes supply the objects:
 * Price for a custom binding, Base and Special for writing by runtime type, and MyDate for a
 * refused type. The Robolectric runner supplies the application that the menu test needs for
 * MenuBuilder and SubMenuWrapper.
 */
package unnamed;

import android.view.SubMenu;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.internal.view.SupportSubMenu;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonDeserializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    static class Price {
        long cents;

        Price(long cents) {
            this.cents = cents;
        }
    }

    static class Base {
        String name = "base";
    }

    static class Special extends Base {
        int level = 3;
    }

    @Test
    public void dateAdapterWritesPatternReadsBackFallsBackToIsoAndRefusesOtherTypes() throws Exception {
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DefaultDateTypeAdapter(Date.class, "dd.MM.yyyy HH:mm")).create();
        // Parsed with the same minute-precision pattern, so the Date has no seconds or
        // milliseconds, and the write and read-back below can compare equal.
        Date date = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).parse("15.12.2026 10:30");
        assertEquals("\"15.12.2026 10:30\"", gson.toJson(date, Date.class));
        assertEquals(date, gson.fromJson("\"15.12.2026 10:30\"", Date.class));
        // Text that does not fit the pattern is read as ISO 8601; the expected millis are that
        // instant in UTC, so the trailing Z must be honored whatever the default zone is.
        assertEquals(1797330600000L, gson.fromJson("\"2026-12-15T10:30:00Z\"", Date.class).getTime());

        // When asked for Timestamp, the adapter must return a Timestamp with the same millis, not
        // a plain Date.
        Date timestamp = new DefaultDateTypeAdapter(Timestamp.class, "dd.MM.yyyy HH:mm").fromJson("\"15.12.2026 10:30\"");
        assertEquals(new Timestamp(date.getTime()), timestamp);
        try {
            // Only Date and Timestamp are accepted; any other Date subclass must fail already in
            // the constructor.
            new DefaultDateTypeAdapter(MyDate.class, "yyyy");
            fail("a Date subclass is refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    static class MyDate extends Date {
    }

    /** Binds Price with the given serializer and deserializer, as a TypeAdapterFactory would. */
    private static Gson gsonBinding(JsonSerializer<Price> serializer, JsonDeserializer<Price> deserializer) {
        return new GsonBuilder().registerTypeAdapterFactory(new TypeAdapterFactory() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
                return type.getRawType() == Price.class
                        ? (TypeAdapter<T>) new BoundTypeAdapter<>(serializer, deserializer, gson, TypeToken.get(Price.class), this) : null;
            }
        }).create();
    }

    @Test
    public void boundAdapterUsesGivenSerializersElseDelegate() {
        // Math.round, not a cast, turns the double back into cents: 0.29 * 100 is
        // 28.999999999999996 as a double, which a cast would cut to 28. Here 12.5 gives 1250, and
        // 4999 cents print as 49.99.
        Gson bound = gsonBinding((price, type, context) -> context.serialize(price.cents / 100.0),
                (json, type, context) -> new Price(Math.round(context.<Double>deserialize(json, Double.class) * 100)));
        assertEquals("49.99", bound.toJson(new Price(4999)));
        assertEquals(1250, bound.fromJson("12.5", Price.class).cents);
        // JSON null must come back as null without the deserializer being called, since unboxing a
        // null Double there would throw.
        assertNull(bound.fromJson("null", Price.class));

        Gson delegating = gsonBinding(null, null);
        assertEquals("{\"cents\":7}", delegating.toJson(new Price(7)));
        assertEquals(8, delegating.fromJson("{\"cents\":8}", Price.class).cents);
        // A JsonParseException thrown by the deserializer must reach the caller as that same type.
        try {
            gsonBinding(null, (json, type, context) -> {
                throw new JsonParseException("refused");
            }).fromJson("1", Price.class);
            fail();
        } catch (JsonParseException expected) {
        }
    }

    @Test
    public void runtimeAdapterWritesSubclassFields() throws Exception {
        Gson gson = new Gson();
        StringWriter out = new StringWriter();
        // The adapter is handed Base's adapter but must write Special's own field too. Gson's
        // reflective order puts the subclass field before the inherited one, and the expected
        // string relies on that.
        new RuntimeTypeAdapter<>(gson, gson.getAdapter(Base.class), Base.class).write(new JsonWriter(out), new Special());
        assertEquals("{\"level\":3,\"name\":\"base\"}", out.toString());
    }

    @Test
    public void jsonArrayAddsNullNodeAndComparesItems() {
        JsonArrayNode array = new JsonArrayNode();
        // Adding Java null stores the shared JsonNullNode.INSTANCE, so this array must equal one
        // that added INSTANCE directly, with the same hash code.
        array.add(null);
        assertSame(JsonNullNode.INSTANCE, array.iterator().next());
        JsonArrayNode other = new JsonArrayNode();
        other.add(JsonNullNode.INSTANCE);
        assertEquals(array, other);
        assertEquals(array.hashCode(), other.hashCode());
        other.add(new JsonArrayNode());
        assertNotEquals(array, other);
    }

    @Test
    public void stringNumberReadsIntLongAndDecimalText() {
        assertEquals(42, new StringNumber("42").intValue());
        // 4294967297 is 2^32 + 1; narrowed to an int only the low 32 bits remain, giving 1.
        assertEquals(1, new StringNumber("4294967297").intValue());
        // Decimal text is cut toward zero, so 2.9 gives 2, and exponent text is accepted, so 1.5e3
        // gives 1500.
        assertEquals(2, new StringNumber("2.9").intValue());
        assertEquals(1500, new StringNumber("1.5e3").longValue());
        assertEquals(0.25, new StringNumber("0.25").doubleValue(), 0);
        // Equality goes by the text, so "1" and "1.0" differ although their values match, and
        // toString returns the text as given.
        assertNotEquals(new StringNumber("1"), new StringNumber("1.0"));
        assertEquals("1.0", new StringNumber("1.0").toString());
    }

    @Test
    public void subMenuWrapperForwardsAndReturnsItself() {
        SubMenu real = new MenuBuilder(RuntimeEnvironment.getApplication()).addSubMenu("Clock");
        // The proxy forwards every SupportSubMenu call to the real SubMenu, so whatever the
        // wrapper does shows up on real.
        SupportSubMenu subMenu = (SupportSubMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SupportSubMenu.class}, (proxy, method, args) -> method.invoke(real, args));
        SubMenuWrapper wrapper = new SubMenuWrapper(RuntimeEnvironment.getApplication(), subMenu);
        // Setters must return the wrapper itself, not what the forwarded call returned, so chained
        // calls stay on the wrapper.
        assertSame(wrapper, wrapper.setHeaderTitle("Set clock"));
        assertSame(wrapper, wrapper.setIcon(android.R.drawable.ic_menu_today));
        // getItem() must hand back the underlying item object itself, and setIcon must have
        // reached that item.
        assertSame(subMenu.getItem(), wrapper.getItem());
        assertNotNull(subMenu.getItem().getIcon());
        // add must go through to the underlying menu, and the item read back by index must carry
        // the same title.
        wrapper.add("Date");
        assertEquals(1, subMenu.size());
        assertEquals("Date", wrapper.getItem(0).getTitle());
    }
}
