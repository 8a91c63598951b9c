/*
 * Exercises the function factories and several function classes by wrapping plain Java values as
 * constant argument functions, building a function from them and checking what execute returns.
 * The helper run turns each argument into an IdentityFunction, hands the list to the factory's
 * create method and executes the result, so each check reads like a call with literal arguments.
 * Other tests cover comparisons on nulls and mixed types, argument-count errors, IfFunction's
 * constant form and how LessThanFunction binds to an operand's specialised comparison.
 */
package arc.function.functions;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.function.parser.ExError;

class FunctionsTest {

    /**
     * Wraps a value as a constant argument; null is wrapped too, which the null comparison checks
     * rely on.
     */
    private static Function c(Object o) {
        return new IdentityFunction(o);
    }

    /**
     * Builds and executes in one step, so an error from create, such as a wrong argument count, is
     * thrown straight to the caller as wrongNumberOfArguments expects.
     */
    private static Object run(FunctionFactory f, Object... args) throws Throwable {
        List<Function> fs = new ArrayList<Function>();
        for (Object a : args) {
            fs.add(c(a));
        }
        return f.create(fs).execute();
    }

    @Test
    void everyFactoryCreatesAWorkingFunction() throws Throwable {
        assertEquals("aGk=", run(Base64EncodeFunction.FACTORY, "hi"));
        assertArrayEquals("hi".getBytes(), (byte[]) run(Base64DecodeToBytesFunction.FACTORY, "aGk="));
        assertEquals("hi", run(Base64DecodeToStringFunction.FACTORY, "aGk="));
        assertEquals("00ff", run(HexBinaryToStringFunction.FACTORY, new byte[] { 0, -1 }));
        assertArrayEquals(new byte[] { 0, -1 }, (byte[]) run(HexStringToBinaryFunction.FACTORY, "00FF"));
        assertEquals(true, run(GreaterThanOrEqualFunction.FACTORY, 3, 3));
        assertEquals(true, run(LessThanFunction.FACTORY, 2, 3));
        assertEquals(true, run(LessThanOrEqualFunction.FACTORY, 3, 3));
        // The two BetweenDays checks differ only in the first argument, 1 against 4, and that
        // alone turns the result from true to false.
        assertEquals(true, run(BetweenFunction.FACTORY, 5, 8, 2));
        assertEquals(true, run(BetweenDaysFunction.FACTORY, 1, 6, 2));
        assertEquals(false, run(BetweenDaysFunction.FACTORY, 4, 6, 2));
        // IsNull counts an empty list as null and IsEmpty counts null as empty, while a
        // one-element array is not empty.
        assertEquals(true, run(IsNullFunction.FACTORY, new ArrayList<Object>()));
        assertEquals(true, run(IsEmptyFunction.FACTORY, (Object) null));
        assertEquals(false, run(IsEmptyFunction.FACTORY, new int[] { 1 }));
        assertEquals(true, run(IsDateFunction.FACTORY, "01-Jan-2020 10:00:00"));
        assertEquals(false, run(IsDateFunction.FACTORY, "soon"));
        assertEquals(1, run(IndexOfFunction.FACTORY, "a/b", "/"));
        assertEquals(3, run(LengthFunction.FACTORY, "abc"));
        assertEquals("abc", run(LowerCaseFunction.FACTORY, "AbC"));
        // Join skips null elements by default; a third argument of "false" keeps them, written as
        // the text null.
        assertEquals("a-c", run(JoinFunction.FACTORY, Arrays.asList("a", null, "c"), "-"));
        assertEquals("a-null", run(JoinFunction.FACTORY, Arrays.asList("a", null), "-", "false"));
        // Last yields the final element of the list given as its second argument.
        assertEquals(3, run(LastFunction.FACTORY, "a", Arrays.asList(1, 2, 3)));
        assertEquals(Math.log(8), run(LogFunction.FACTORY, 8));
        assertEquals(2.0, run(Log10Function.FACTORY, 100L));
        // Hour returns the hour as a string, here parsed from text in the same day-month-year time
        // form IsDate accepts above.
        assertEquals("13", run(HourFunction.FACTORY, "01-Jan-2020 13:05:00"));
        // 3600000 ms is one hour after the epoch, so in the UTC zone the date's string form reads
        // 01:00:00 and Hour gives "1" with no leading zero.
        Date d = (Date) run(NumberToDateFunction.FACTORY, 3600000L, "UTC");
        assertEquals(3600000L, d.getTime());
        assertEquals("01-Jan-1970 01:00:00", d.toString());
        assertEquals("1", run(HourFunction.FACTORY, d));
        // If treats the text "true" as a true test and a null test as false.
        assertEquals("b", run(IfFunction.FACTORY, "true", "b", "c"));
        assertEquals("c", run(IfFunction.FACTORY, null, "b", "c"));
        assertEquals("v", run(IdentityFunction.FACTORY, "v"));
    }

    @Test
    void comparisonRules() throws Throwable {
        // Strict less-than is false for equal values, and a numeric string is compared as a number
        // against a number, so "10" is at least 9 and not below it.
        assertEquals(false, new LessThanFunction(c(3), c(3)).execute());
        assertEquals(true, new GreaterThanOrEqualFunction(c("10"), c(9)).execute());
        assertEquals(false, new LessThanFunction(c("10"), c(9)).execute());
        // Two strings compare as text, character by character.
        assertEquals(true, new LessThanFunction(c("abc"), c("abd")).execute());
        // Null matches only null: both non-strict forms are true for two nulls, and any comparison
        // of null with a value is false in either order.
        assertEquals(true, new LessThanOrEqualFunction(c(null), c(null)).execute());
        assertEquals(false, new LessThanOrEqualFunction(c(null), c(1)).execute());
        assertEquals(false, new GreaterThanOrEqualFunction(c(null), c(1)).execute());
        assertEquals(false, new GreaterThanOrEqualFunction(c(1), c(null)).execute());
        assertEquals(true, new GreaterThanOrEqualFunction(c(null), c(null)).execute());
        assertEquals(false, new LessThanFunction(c(1), c(null)).execute());
        assertEquals(false, new LessThanFunction(c(null), c(1)).execute());
    }

    @Test
    void wrongNumberOfArguments() {
        // The error message names the function, so the check looks for "between" in it.
        ExError e = assertThrows(ExError.class, () -> run(BetweenFunction.FACTORY, 1, 2));
        assertTrue(e.getMessage().contains("between"), e.getMessage());
        assertThrows(ExError.class, () -> run(HourFunction.FACTORY, 1, 2));
        assertThrows(ExError.class, () -> run(LastFunction.FACTORY));
    }

    @Test
    void isDateGivesTrueForADate() throws Throwable {
        // A Date object itself counts as a date, not only text that parses as one.
        assertEquals(Boolean.TRUE, run(IsDateFunction.FACTORY, Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime()));
    }

    @Test
    void ifConstantModeUsesTheHeldTest() throws Throwable {
        // Built from plain values rather than functions, IfFunction picks between its held
        // results: a false or null test gives the third, true or "true" gives the second, even
        // when that second is null.
        assertEquals("x", new IfFunction((Object) false, null, "x").execute());
        assertNull(new IfFunction((Object) true, null, "x").execute());
        assertEquals("a", new IfFunction((Object) "true", "a", "x").execute());
        assertEquals("x", new IfFunction((Object) null, "a", "x").execute());
    }

    /** An operand that offers a specialised form for "this > other" and "this >= other". */
    private static class Operand extends NamedFunction {
        /**
         * Two distinct constants, so a test can tell by identity which specialised form bind
         * returned.
         */
        final Function gt = c("gt");
        final Function gte = c("gte");

        Operand() {
            // Built with the identity factory and no arguments; only the two specialised methods
            // and execute matter here.
            super(IdentityFunction.FACTORY, null);
        }

        public Function greaterThanFunction(NamedFunction other) {
            return gt;
        }

        public Function greaterThanOrEqualsFunction(NamedFunction other) {
            return gte;
        }

        public Object execute() {
            return null;
        }
    }

    @Test
    void lessThanBindsToTheStrictReversedForm() throws Throwable {
        Operand a = new Operand();
        Operand b = new Operand();
        // a < b is bound as b > a, so the strict form comes from the right operand; plain
        // constants offer no specialised form and bind then gives null.
        assertSame(b.gt, new LessThanFunction(a, b).bind());
        assertNull(new LessThanFunction(c(1), c(2)).bind());
    }
}
