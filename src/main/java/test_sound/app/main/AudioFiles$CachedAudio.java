package test_sound.app.main;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import audiocache.CachedAudioBuilder;
import audiocache.CachedAudioOrBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf type {@code AudioFiles.CachedAudio}
 */
public final class AudioFiles$CachedAudio extends
        GeneratedMessageLite<AudioFiles$CachedAudio, CachedAudioBuilder> implements
        CachedAudioOrBuilder {
    private AudioFiles$CachedAudio() {
        text_ = "";
        language_ = "";
        gender_ = "";
        file_ = "";
    }

    public static final int TEXT_FIELD_NUMBER = 1;
    private String text_;

    /**
     * <code>string text = 1;</code>
     * @return The text.
     */
    public String getText() {
        return text_;
    }

    /**
     * <code>string text = 1;</code>
     * @return The bytes for text.
     */
    public ByteString
    getTextBytes() {
        return ByteString.copyFromUtf8(text_);
    }

    /**
     * <code>string text = 1;</code>
     * @param value The text to set.
     */
    private void setText(
            String value) {
        value.getClass();

        text_ = value;
    }

    /**
     * <code>string text = 1;</code>
     */
    private void clearText() {
        text_ = getDefaultInstance().getText();
    }

    /**
     * <code>string text = 1;</code>
     * @param value The bytes for text to set.
     */
    private void setTextBytes(
            ByteString value) {
        AbstractMessageLite.checkByteStringIsUtf8(value);
        text_ = value.toStringUtf8();

    }

    public static final int LANGUAGE_FIELD_NUMBER = 2;
    private String language_;

    /**
     * <code>string language = 2;</code>
     * @return The language.
     */
    public String getLanguage() {
        return language_;
    }

    /**
     * <code>string language = 2;</code>
     * @return The bytes for language.
     */
    public ByteString
    getLanguageBytes() {
        return ByteString.copyFromUtf8(language_);
    }

    /**
     * <code>string language = 2;</code>
     * @param value The language to set.
     */
    private void setLanguage(
            String value) {
        value.getClass();

        language_ = value;
    }

    /**
     * <code>string language = 2;</code>
     */
    private void clearLanguage() {
        language_ = getDefaultInstance().getLanguage();
    }

    /**
     * <code>string language = 2;</code>
     * @param value The bytes for language to set.
     */
    private void setLanguageBytes(
            ByteString value) {
        AbstractMessageLite.checkByteStringIsUtf8(value);
        language_ = value.toStringUtf8();

    }

    public static final int GENDER_FIELD_NUMBER = 3;
    private String gender_;

    /**
     * <code>string gender = 3;</code>
     * @return The gender.
     */
    public String getGender() {
        return gender_;
    }

    /**
     * <code>string gender = 3;</code>
     * @return The bytes for gender.
     */
    public ByteString
    getGenderBytes() {
        return ByteString.copyFromUtf8(gender_);
    }

    /**
     * <code>string gender = 3;</code>
     * @param value The gender to set.
     */
    private void setGender(
            String value) {
        value.getClass();

        gender_ = value;
    }

    /**
     * <code>string gender = 3;</code>
     */
    private void clearGender() {
        gender_ = getDefaultInstance().getGender();
    }

    /**
     * <code>string gender = 3;</code>
     * @param value The bytes for gender to set.
     */
    private void setGenderBytes(
            ByteString value) {
        AbstractMessageLite.checkByteStringIsUtf8(value);
        gender_ = value.toStringUtf8();

    }

    public static final int FILE_FIELD_NUMBER = 4;
    private String file_;

    /**
     * <code>string file = 4;</code>
     * @return The file.
     */
    public String getFile() {
        return file_;
    }

    /**
     * <code>string file = 4;</code>
     * @return The bytes for file.
     */
    public ByteString
    getFileBytes() {
        return ByteString.copyFromUtf8(file_);
    }

    /**
     * <code>string file = 4;</code>
     * @param value The file to set.
     */
    private void setFile(
            String value) {
        value.getClass();

        file_ = value;
    }

    /**
     * <code>string file = 4;</code>
     */
    private void clearFile() {
        file_ = getDefaultInstance().getFile();
    }

    /**
     * <code>string file = 4;</code>
     * @param value The bytes for file to set.
     */
    private void setFileBytes(
            ByteString value) {
        AbstractMessageLite.checkByteStringIsUtf8(value);
        file_ = value.toStringUtf8();

    }

    public static AudioFiles$CachedAudio parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static AudioFiles$CachedAudio parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static AudioFiles$CachedAudio parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static AudioFiles$CachedAudio parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static AudioFiles$CachedAudio parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static AudioFiles$CachedAudio parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static AudioFiles$CachedAudio parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static AudioFiles$CachedAudio parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static AudioFiles$CachedAudio parseDelimitedFrom(InputStream input)
            throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static AudioFiles$CachedAudio parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static AudioFiles$CachedAudio parseFrom(CodedInputStream input)
            throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static AudioFiles$CachedAudio parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static CachedAudioBuilder newBuilder() {
        return (CachedAudioBuilder) DEFAULT_INSTANCE.createBuilder();
    }
    public static CachedAudioBuilder newBuilder(AudioFiles$CachedAudio prototype) {
        return (CachedAudioBuilder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    // Static access to the private setters for code outside this class.
    public static void assignFile(AudioFiles$CachedAudio audio, String value) {
        audio.setFile(value);
    }

    public static void assignGender(AudioFiles$CachedAudio audio, String value) {
        audio.setGender(value);
    }

    public static void assignLanguage(AudioFiles$CachedAudio audio, String value) {
        audio.setLanguage(value);
    }

    public static void assignText(AudioFiles$CachedAudio audio, String value) {
        audio.setText(value);
    }

    public static AudioFiles$CachedAudio defaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    public final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new AudioFiles$CachedAudio();
            }
            case NEW_BUILDER: {
                return new CachedAudioBuilder(DEFAULT_INSTANCE);
            }
            case BUILD_MESSAGE_INFO: {
                java.lang.Object[] objects = new java.lang.Object[] {
                        "text_",
                        "language_",
                        "gender_",
                        "file_",
                };
                String info =
                        "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0000\u0000\u0001\u0208\u0002\u0208\u0003\u0208\u0004\u0208";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<AudioFiles$CachedAudio> parser = PARSER;
                if (parser == null) {
                    synchronized (AudioFiles$CachedAudio.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<AudioFiles$CachedAudio>(
                                            DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            case GET_MEMOIZED_IS_INITIALIZED: {
                return (byte) 1;
            }
            case SET_MEMOIZED_IS_INITIALIZED: {
                return null;
            }
        }
        throw new UnsupportedOperationException();
    }


    private static final AudioFiles$CachedAudio DEFAULT_INSTANCE;
    static {
        AudioFiles$CachedAudio defaultInstance = new AudioFiles$CachedAudio();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(
                AudioFiles$CachedAudio.class, defaultInstance);
    }

    public static AudioFiles$CachedAudio getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile Parser<AudioFiles$CachedAudio> PARSER;

    public static Parser<AudioFiles$CachedAudio> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
