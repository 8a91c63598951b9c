/*
 * Switches, typed options and positional arguments are declared first, into insertion-ordered
 * maps. load() then parses an argument array against those declarations and fills the given
 * switches, option values and positional values that the accessors read. It checks each option
 * value against its DataType as it goes and, unless a help switch was given, afterwards enforces
 * required options and the full count of positional arguments. displayUsage prints the
 * declarations in the order they were made.
 */
package arc.utils;

import arc.dtype.DataType;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Command line arguments: switches written -name, options written -name=value and checked against
 * their type, then the declared arguments, in order.
 */
public class CommandLineArguments {

    /**
     * A command line that does not match the declarations.
     */
    public static class ExSyntax extends Exception {
        public ExSyntax(String message) {
            super(message);
        }
    }

    private static class Option {
        DataType _type;
        String _description;
        boolean _required;

        Option(DataType type, String description, boolean required) {
            _type = type;
            _description = description;
            _required = required;
        }
    }

    /**
     * The declaration maps keep insertion order, so usage lists items as they were declared and
     * missing arguments are named in order.
     */
    private Map<String, String> _switches = new LinkedHashMap<String, String>();
    private List<String> _helpSwitches = new ArrayList<String>();
    private Map<String, Option> _options = new LinkedHashMap<String, Option>();
    private Map<String, String> _arguments = new LinkedHashMap<String, String>();

    /**
     * Filled by load(): switches and positional values in the order given, option values by name;
     * a repeated option keeps its last value.
     */
    private List<String> _switchesGiven = new ArrayList<String>();
    private Map<String, String> _values = new HashMap<String, String>();
    private List<String> _argumentsGiven = new ArrayList<String>();

    /**
     * A switch that asks for help: when it is given, required options and arguments may be missing.
     */
    public void declareHelpSwitch(String name, String description) {
        declareSwitch(name, description);
        _helpSwitches.add(name);
    }

    public void declareSwitch(String name, String description) {
        _switches.put(name, description);
    }

    public void declareOption(String name, DataType type, String description) {
        declareOption(name, type, description, false);
    }

    public void declareOption(String name, DataType type, String description, boolean required) {
        _options.put(name, new Option(type, description, required));
    }

    /**
     * Declare the next positional argument. Every declared argument must be given.
     */
    public void declareArgument(String name, String description) {
        _arguments.put(name, description);
    }

    public void load(String[] args) throws ExSyntax {
        for (String arg : args) {
            // A lone "-" is taken as a positional argument, not as a switch.
            if (arg.startsWith("-") && arg.length() > 1) {
                int idx = arg.indexOf('=');
                String name = idx == -1 ? arg.substring(1) : arg.substring(1, idx);
                // A name declared as both a switch and an option is a switch when written bare and
                // an option when written with =; -name=x for a name declared only as a switch is
                // reported as unknown.
                if (_switches.containsKey(name) && idx == -1) {
                    _switchesGiven.add(name);
                } else if (_options.containsKey(name)) {
                    Option o = _options.get(name);
                    if (idx == -1) throw new ExSyntax("Option -" + name + " needs a value: -" + name + "=<" + o._type.name() + ">");
                    // The value is everything after the first '=', so -a=b=c gives option a the
                    // value b=c.
                    String value = arg.substring(idx + 1);
                    if (!o._type.valid(value)) throw new ExSyntax("Invalid value '" + value + "' for option -" + name + ": expected " + o._type.name());
                    _values.put(name, value);
                } else {
                    throw new ExSyntax("Unknown option: " + arg);
                }
            } else {
                // Positional values beyond the number declared are rejected at once.
                if (_argumentsGiven.size() == _arguments.size()) throw new ExSyntax("Unexpected argument: " + arg);
                _argumentsGiven.add(arg);
            }
        }
        // Returning here skips the required checks below, which are the only place those checks
        // are made.
        for (String h : _helpSwitches) {
            if (hasSwitch(h)) return;
        }
        for (Map.Entry<String, Option> e : _options.entrySet()) {
            if (e.getValue()._required && !_values.containsKey(e.getKey())) throw new ExSyntax("Missing required option: -" + e.getKey());
        }
        if (_argumentsGiven.size() < _arguments.size()) {
            // Names the first missing argument: with src and dst declared and one value given, the
            // message names dst.
            throw new ExSyntax("Missing argument: " + new ArrayList<String>(_arguments.keySet()).get(_argumentsGiven.size()));
        }
    }

    public boolean hasSwitch(String name) {
        return _switchesGiven.contains(name);
    }

    /**
     * The value of the option, or null when it was not given.
     */
    public String optionValue(String name) {
        return _values.get(name);
    }

    public Integer optionIntValue(String name, Integer dflt) {
        String v = optionValue(name);
        // Parses the raw string; a value that is not a decimal integer makes Integer.valueOf throw
        // NumberFormatException.
        return v == null ? dflt : Integer.valueOf(v);
    }

    public long optionLongValue(String name, long dflt) {
        String v = optionValue(name);
        return v == null ? dflt : Long.parseLong(v);
    }

    public boolean optionBooleanValue(String name, boolean dflt) {
        String v = optionValue(name);
        // Boolean.parseBoolean gives true only for "true" in any case; any other given value gives
        // false, not the default.
        return v == null ? dflt : Boolean.parseBoolean(v);
    }

    /**
     * The positional argument at the index, or null when it was not given.
     */
    public String argument(int index) {
        return index < _argumentsGiven.size() ? _argumentsGiven.get(index) : null;
    }

    public void displayUsage(String cmd, PrintStream out) {
        // The first line lists the declared arguments by name after the command.
        StringBuilder sb = new StringBuilder("Usage: " + cmd + " [options]");
        for (String a : _arguments.keySet()) {
            sb.append(' ').append(a);
        }
        out.println(sb);
        for (Map.Entry<String, String> e : _arguments.entrySet()) {
            out.println(String.format("  %-30s %s", e.getKey(), e.getValue()));
        }
        out.println();
        out.println("Switches:");
        for (Map.Entry<String, String> e : _switches.entrySet()) {
            out.println(String.format("  %-30s %s", "-" + e.getKey(), e.getValue()));
        }
        out.println();
        out.println("Options:");
        for (Map.Entry<String, Option> e : _options.entrySet()) {
            Option o = e.getValue();
            // Each option is shown as -name=<type>, padded to 30 columns, with (required) before
            // the description of required options.
            out.println(String.format("  %-30s %s%s", "-" + e.getKey() + "=<" + o._type.name() + ">", o._required ? "(required) " : "", o._description));
        }
    }
}
