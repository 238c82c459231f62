/*
 * Timestamped text messages of two kinds, Info and Error, that can cross binder as Parcelables.
 * writeToParcel puts the Type name first, and CREATOR reads that name to choose the Type constant
 * that builds the matching subclass. Processor with accept forms a visitor, so callers can handle
 * each kind without casting.
 */
package com.oracle.iot.cwservice.output;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class Message implements Parcelable {

    public interface Processor {

        void process(Info info);

        void process(Error error);
    }

    public static final class Info extends Message {

        public Info(long time, String text) {
            super(time, text);
        }

        @Override
        public Type getType() {
            return Type.INFO;
        }

        @Override
        public void accept(Processor processor) {

            // Since this is statically an Info, the process(Info) overload is chosen.
            processor.process(this);
        }
    }

    public static final class Error extends Message {

        public Error(long time, String text) {
            super(time, text);
        }

        @Override
        public Type getType() {
            return Type.ERROR;
        }

        @Override
        public void accept(Processor processor) {

            processor.process(this);
        }
    }

    /**
     * Each constant reads time and then text, in the order writeToParcel writes them after the
     * name.
     */
    public enum Type {
        INFO {
            @Override
            public Message create(Parcel source) {
                return new Info(source.readLong(), source.readString());
            }
        },
        ERROR {
            @Override
            public Message create(Parcel source) {
                return new Error(source.readLong(), source.readString());
            }
        };

        public abstract Message create(Parcel source);
    }

    public static final Parcelable.Creator<Message> CREATOR
            = new Parcelable.Creator<Message>() {

        @Override
        public Message createFromParcel(Parcel source) {

            // valueOf throws IllegalArgumentException for a name that is not a Type constant.
            Type messageType = Type.valueOf(source.readString());
            return messageType.create(source);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    private final long time;

    private final String text;

    /**
     * Package-private, so subclasses can only be declared in this package.
     */
    Message(long time, String text) {
        this.time = time;
        this.text = text;
    }

    public long getTimeMillis() {
        return time;
    }

    public String getText() {
        return text;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    public abstract Type getType();

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The type name goes first so that the reader can choose the subclass before reading the
        // shared fields.
        dest.writeString(getType().name());
        dest.writeLong(time);
        dest.writeString(text);
    }

    public abstract void accept(Processor processor);
}
