package arc.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arc.dtype.BooleanType;
import arc.dtype.EnumerationType;
import arc.dtype.IntegerType;
import arc.dtype.LongType;
import arc.dtype.StringType;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class CommandLineArgumentsTest {

    private static CommandLineArguments cas() {
        CommandLineArguments cas = new CommandLineArguments();
        cas.declareHelpSwitch("help", "Display command help");
        cas.declareSwitch("fsync", "Synchronize after writes");
        cas.declareOption("block-size", IntegerType.POSITIVE_ONE, "The I/O block size.");
        cas.declareOption("max-file-size", LongType.POSITIVE, "Maximum file size.");
        cas.declareOption("mode", new EnumerationType(new String[] {"start", "status"}), "Mode.", true);
        cas.declareOption("ssl", BooleanType.DEFAULT, "Secure.");
        cas.declareOption("host", StringType.DEFAULT, "Host.");
        cas.declareArgument("dst", "The destination directory.");
        return cas;
    }

    private static String error(String... args) {
        return assertThrows(CommandLineArguments.ExSyntax.class, () -> cas().load(args)).getMessage();
    }

    @Test
    void loadsSwitchesOptionsAndArguments() throws Throwable {
        CommandLineArguments cas = cas();
        cas.load(new String[] {"-fsync", "-block-size=4096", "-mode=status", "-ssl=TRUE", "-host=a=b", "/tmp"});
        assertTrue(cas.hasSwitch("fsync"));
        assertFalse(cas.hasSwitch("help"));
        assertEquals(4096, cas.optionIntValue("block-size", 512));
        assertEquals(7L, cas.optionLongValue("max-file-size", 7L));
        assertNull(cas.optionIntValue("max-file-size", null));
        assertEquals("status", cas.optionValue("mode"));
        assertTrue(cas.optionBooleanValue("ssl", false));
        assertEquals("a=b", cas.optionValue("host"));
        assertEquals("/tmp", cas.argument(0));
    }

    @Test
    void refusesBadUnknownAndMissingArguments() {
        assertTrue(error("-mode=start", "-block-size=0", "d").contains("-block-size"));
        assertTrue(error("-mode=start", "-block-size=x", "d").contains("'x'"));
        assertTrue(error("-mode=stop", "d").contains("-mode"));
        assertTrue(error("-mode=start", "-ssl=maybe", "d").contains("-ssl"));
        assertTrue(error("-mode=start", "-max-file-size=-1", "d").contains("-max-file-size"));
        assertTrue(error("-mode=start", "-block-size", "d").contains("-block-size"));
        assertTrue(error("-mode=start", "-fsync=1", "d").contains("-fsync=1"));
        assertTrue(error("-mode=start", "-bogus", "d").contains("-bogus"));
        assertTrue(error("-mode=start", "d", "e").contains("e"));
        assertTrue(error("d").contains("-mode"));
        assertTrue(error("-mode=start").contains("dst"));
    }

    @Test
    void helpNeedsNoRequiredOptionAndUsageListsAll() throws Throwable {
        CommandLineArguments cas = cas();
        cas.load(new String[] {"-help"});
        assertTrue(cas.hasSwitch("help"));
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        cas.displayUsage("io", new PrintStream(bout, true));
        String usage = bout.toString();
        assertTrue(usage.startsWith("Usage: io [options] dst"), usage);
        for (String s : new String[] {"-help", "-fsync", "-block-size=<integer >= 1>", "-mode=<start|status>", "(required)", "The destination directory."}) {
            assertTrue(usage.contains(s), s);
        }
    }
}
