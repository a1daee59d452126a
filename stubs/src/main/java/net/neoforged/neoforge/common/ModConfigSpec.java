// Stand-in for NeoForge's ModConfigSpec: typed config values in sections, built with a builder,
// loaded from and saved to a plain TOML file once the spec is registered.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<String, String> sectionComments;
    private Path file;

    private ModConfigSpec(final List<ConfigValue<?>> values, final Map<String, String> sectionComments) {
        this.values = List.copyOf(values);
        this.sectionComments = Map.copyOf(sectionComments);
    }

    /** Host side: binds the spec to its file and reads the values saved there (bad or missing ones keep their defaults). */
    public void load(final Path file) {
        this.file = file;
        if (!Files.exists(file)) return;
        final Map<String, String> read = new HashMap<>();
        String section = "";
        try {
            for (String line : Files.readAllLines(file)) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (line.startsWith("[") && line.endsWith("]")) section = line.substring(1, line.length() - 1).strip() + ".";
                else if (line.contains("=")) {
                    final int eq = line.indexOf('=');
                    read.put(section + line.substring(0, eq).strip(), line.substring(eq + 1).strip());
                }
            }
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        for (final ConfigValue<?> value : values) {
            final String text = read.get(value.key());
            if (text != null) value.parse(text);
        }
    }

    /** Writes every value to the spec's file; does nothing before the spec is registered. */
    public void save() {
        if (file == null) return;
        final StringBuilder out = new StringBuilder();
        String section = null;
        for (final ConfigValue<?> value : values) {
            final String valueSection = String.join(".", value.path.subList(0, value.path.size() - 1));
            if (!valueSection.equals(section)) {
                section = valueSection;
                if (!section.isEmpty()) {
                    if (sectionComments.containsKey(section)) out.append("\n# ").append(sectionComments.get(section));
                    out.append("\n[").append(section).append("]\n");
                }
            }
            if (value.comment != null) out.append("# ").append(value.comment.replace("\n", "\n# ")).append('\n');
            if (value.rangeText != null) out.append("# Range: ").append(value.rangeText).append('\n');
            out.append(value.path.getLast()).append(" = ").append(value.get()).append('\n');
        }
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, out.toString().stripLeading());
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static class Builder {
        private final List<String> section = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<String, String> sectionComments = new LinkedHashMap<>();
        private String comment;

        public Builder comment(final String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        /** The language key of the next value or section; labels are looked up by the screen, not stored here. */
        public Builder translation(final String key) {
            return this;
        }

        public Builder push(final String name) {
            section.add(name);
            if (comment != null) sectionComments.put(String.join(".", section), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            if (section.isEmpty()) throw new IllegalStateException("pop() without a matching push()");
            section.removeLast();
            return this;
        }

        public BooleanValue define(final String name, final boolean defaultValue) {
            return add(new BooleanValue(path(name), defaultValue, comment));
        }

        public IntValue defineInRange(final String name, final int defaultValue, final int min, final int max) {
            return add(new IntValue(path(name), defaultValue, comment, min, max));
        }

        public DoubleValue defineInRange(final String name, final double defaultValue, final double min, final double max) {
            return add(new DoubleValue(path(name), defaultValue, comment, min, max));
        }

        public ModConfigSpec build() {
            final ModConfigSpec spec = new ModConfigSpec(values, sectionComments);
            for (final ConfigValue<?> value : values) value.spec = spec;
            return spec;
        }

        private List<String> path(final String name) {
            final List<String> path = new ArrayList<>(section);
            path.add(name);
            return List.copyOf(path);
        }

        private <V extends ConfigValue<?>> V add(final V value) {
            comment = null;
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private final String rangeText;
        private final Function<String, T> parser;
        private final Predicate<T> valid;
        private ModConfigSpec spec;
        private T value;

        ConfigValue(final List<String> path, final T defaultValue, final String comment, final String rangeText,
                    final Function<String, T> parser, final Predicate<T> valid) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
            this.comment = comment;
            this.rangeText = rangeText;
            this.parser = parser;
            this.valid = valid;
        }

        @Override
        public T get() { return value; }

        /** Sets the value in memory, unchecked as in the game; a file value out of range loads as the default. */
        public void set(final T value) {
            this.value = value;
        }

        public T getDefault() { return defaultValue; }
        public List<String> getPath() { return path; }

        /** Saves the whole spec this value belongs to. */
        public void save() {
            if (spec != null) spec.save();
        }

        private String key() { return String.join(".", path); }

        private void parse(final String text) {
            try {
                final T read = parser.apply(text);
                value = valid.test(read) ? read : defaultValue;
            } catch (final RuntimeException e) {
                value = defaultValue;
            }
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(final List<String> path, final boolean defaultValue, final String comment) {
            super(path, defaultValue, comment, null, text -> switch (text) {
                case "true" -> true;
                case "false" -> false;
                default -> throw new IllegalArgumentException(text);
            }, value -> value != null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(final List<String> path, final int defaultValue, final String comment, final int min, final int max) {
            super(path, defaultValue, comment, min + " ~ " + max, Integer::parseInt,
                    value -> value != null && value >= min && value <= max);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(final List<String> path, final double defaultValue, final String comment, final double min, final double max) {
            super(path, defaultValue, comment, min + " ~ " + max, Double::parseDouble,
                    value -> value != null && value >= min && value <= max);
        }
    }
}
