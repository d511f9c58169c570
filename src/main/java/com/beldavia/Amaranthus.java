package com.beldavia;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads and writes a config object as plain text: a [name] line for each public field that holds
 * an object, then a key = value line for each public field of that object, with the fields'
 * comments as # lines.
 */
public final class Amaranthus {
    /** Written as a # line above the section. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface SectionComment {
        String value();
    }

    /** Written as a # line above the key. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Comment {
        String value();
    }

    /** Written as a # comment at the end of the key's line. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface InlineComment {
        String value();
    }

    /**
     * Returns a new instance of the class filled from the file, or with its defaults when the file
     * does not exist. A line that does not parse throws IllegalArgumentException.
     */
    public static <T> T load(Path path, Class<T> type) {
        try {
            T config = type.getDeclaredConstructor().newInstance();
            if (Files.notExists(path)) {
                return config;
            }
            Object section = null;
            for (String line : Files.readAllLines(path)) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                int equals = line.indexOf('=');
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = type.getField(line.substring(1, line.length() - 1).strip()).get(config);
                } else if (section != null && equals > 0) {
                    Field field = section.getClass().getField(line.substring(0, equals).strip());
                    String value = line.substring(equals + 1).split("#", 2)[0].strip();
                    field.set(section, field.getType() == boolean.class ? parseBoolean(value) : Integer.parseInt(value));
                } else {
                    throw new IllegalArgumentException("Unreadable line in " + path + ": " + line);
                }
            }
            return config;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static boolean parseBoolean(String value) {
        if (!value.equals("true") && !value.equals("false")) {
            throw new IllegalArgumentException("Not a boolean: " + value);
        }
        return value.equals("true");
    }

    /**
     * Writes the config with every comment, creating the folder.
     */
    public static void save(Object config, Path path) {
        StringBuilder out = new StringBuilder();
        try {
            for (Field sectionField : config.getClass().getFields()) {
                Object section = sectionField.get(config);
                SectionComment sectionComment = sectionField.getAnnotation(SectionComment.class);
                if (sectionComment != null) {
                    out.append("# ").append(sectionComment.value()).append('\n');
                }
                out.append('[').append(sectionField.getName()).append("]\n");
                for (Field field : section.getClass().getFields()) {
                    Comment comment = field.getAnnotation(Comment.class);
                    if (comment != null) {
                        out.append("# ").append(comment.value()).append('\n');
                    }
                    out.append(field.getName()).append(" = ").append(field.get(section));
                    InlineComment inline = field.getAnnotation(InlineComment.class);
                    if (inline != null) {
                        out.append(" # ").append(inline.value());
                    }
                    out.append('\n');
                }
                out.append('\n');
            }
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }
            Files.writeString(path, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
