/*
 * Stand-in for the maker's networking library (message codec): a message travels as its class
 * name followed by its public instance fields, sorted by name.
 */
package com.remote.net.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class Message {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Field types: int, long, boolean, String, String[] and byte[]; null strings and arrays
     * are written as length -1.
     */
    public byte[] toBytes() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            writeString(out, getClass().getName());
            for (Field field : fields(getClass())) {
                Class<?> type = field.getType();
                Object value = field.get(this);
                if (type == int.class) {
                    out.writeInt((Integer) value);
                } else if (type == long.class) {
                    out.writeLong((Long) value);
                } else if (type == boolean.class) {
                    out.writeBoolean((Boolean) value);
                } else if (type == String.class) {
                    writeString(out, (String) value);
                } else if (type == String[].class) {
                    String[] array = (String[]) value;
                    out.writeInt(array != null ? array.length : -1);
                    if (array != null) {
                        for (String s : array) {
                            writeString(out, s);
                        }
                    }
                } else if (type == byte[].class) {
                    byte[] array = (byte[]) value;
                    out.writeInt(array != null ? array.length : -1);
                    if (array != null) {
                        out.write(array);
                    }
                } else {
                    throw new IllegalStateException("Unsupported field " + field);
                }
            }
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The message is built through its first declared constructor with zero, false or null
     * arguments, then its fields are set. Null when the bytes can't be decoded.
     */
    public static Message fromBytes(byte[] data, int offset, int length) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, length));
            Class<? extends Message> cls = Class.forName(readString(in), true, Message.class.getClassLoader())
                    .asSubclass(Message.class);
            Constructor<?> constructor = cls.getDeclaredConstructors()[0];
            Class<?>[] types = constructor.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // A one-element primitive array holds that type's zero (or false).
                args[i] = types[i].isPrimitive() ? Array.get(Array.newInstance(types[i], 1), 0) : null;
            }
            constructor.setAccessible(true);
            Message msg = (Message) constructor.newInstance(args);
            for (Field field : fields(cls)) {
                Class<?> type = field.getType();
                if (type == int.class) {
                    field.setInt(msg, in.readInt());
                } else if (type == long.class) {
                    field.setLong(msg, in.readLong());
                } else if (type == boolean.class) {
                    field.setBoolean(msg, in.readBoolean());
                } else if (type == String.class) {
                    field.set(msg, readString(in));
                } else if (type == String[].class) {
                    int count = in.readInt();
                    String[] array = count >= 0 ? new String[count] : null;
                    for (int i = 0; i < count; i++) {
                        array[i] = readString(in);
                    }
                    field.set(msg, array);
                } else if (type == byte[].class) {
                    int count = in.readInt();
                    byte[] array = count >= 0 ? new byte[count] : null;
                    if (array != null) {
                        in.readFully(array);
                    }
                    field.set(msg, array);
                } else {
                    return null;
                }
            }
            return msg;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('{');
        String separator = "";
        try {
            for (Field field : fields(getClass())) {
                Object value = field.get(this);
                if (value instanceof byte[]) {
                    value = "byte[" + ((byte[]) value).length + "]";
                } else if (value instanceof String[]) {
                    value = Arrays.toString((String[]) value);
                }
                sb.append(separator).append(field.getName()).append('=').append(value);
                separator = ", ";
            }
        } catch (IllegalAccessException ignored) {
        }
        return sb.append('}').toString();
    }

    private static List<Field> fields(Class<?> cls) {
        List<Field> fields = new ArrayList<Field>();
        for (Field field : cls.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                fields.add(field);
            }
        }
        Collections.sort(fields, new Comparator<Field>() {
            @Override
            public int compare(Field a, Field b) {
                return a.getName().compareTo(b.getName());
            }
        });
        return fields;
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        if (s == null) {
            out.writeInt(-1);
        } else {
            byte[] bytes = s.getBytes(UTF8);
            out.writeInt(bytes.length);
            out.write(bytes);
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, UTF8);
    }
}
