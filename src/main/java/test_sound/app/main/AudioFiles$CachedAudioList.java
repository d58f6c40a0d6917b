package test_sound.app.main;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import audiocache.CachedAudioListBuilder;
import audiocache.CachedAudioOrBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Protobuf type {@code AudioFiles.CachedAudioList}
 */
public final class AudioFiles$CachedAudioList extends
        GeneratedMessageLite<AudioFiles$CachedAudioList, CachedAudioListBuilder>
        implements
        MessageLiteOrBuilder {
    private AudioFiles$CachedAudioList() {
        objects_ = emptyProtobufList();
    }

    public static final int OBJECTS_FIELD_NUMBER = 5;
    private Internal.ProtobufList<AudioFiles$CachedAudio> objects_;

    /**
     * <code>repeated .AudioFiles.CachedAudio objects = 5;</code>
     */
    public List<AudioFiles$CachedAudio> getObjectsList() {
        return objects_;
    }

    /**
     * <code>repeated .AudioFiles.CachedAudio objects = 5;</code>
     */
    public List<? extends CachedAudioOrBuilder>
    getObjectsOrBuilderList() {
        return objects_;
    }

    /**
     * <code>repeated .AudioFiles.CachedAudio objects = 5;</code>
     */
    public int getObjectsCount() {
        return objects_.size();
    }
    /**
     * <code>repeated .AudioFiles.CachedAudio objects = 5;</code>
     */
    public AudioFiles$CachedAudio getObjects(int index) {
        return objects_.get(index);
    }
    /**
     * <code>repeated .AudioFiles.CachedAudio objects = 5;</code>
     */
    public CachedAudioOrBuilder getObjectsOrBuilder(
            int index) {
        return objects_.get(index);
    }
    private void ensureObjectsIsMutable() {
        Internal.ProtobufList<AudioFiles$CachedAudio> tmp = objects_;
        if (!tmp.isModifiable()) {
            objects_ =
                    GeneratedMessageLite.mutableCopy(tmp);
        }
    }

    /**
     * <code>repeated .AudioFiles.CachedAudio objects = 5;</code>
     */
    private void setObjects(
            int index, AudioFiles$CachedAudio value) {
        value.getClass();
        ensureObjectsIsMutable();
        objects_.set(index, value);
    }
    /**
     * <code>repeated .AudioFiles.CachedAudio objects = 5;</code>
     */
    private void addObjects(AudioFiles$CachedAudio value) {
        value.getClass();
        ensureObjectsIsMutable();
        objects_.add(value);
    }
    /**
     * <code>repeated .AudioFiles.CachedAudio objects = 5;</code>
     */
    private void addObjects(
            int index, AudioFiles$CachedAudio value) {
        value.getClass();
        ensureObjectsIsMutable();
        objects_.add(index, value);
    }
    /**
     * <code>repeated .AudioFiles.CachedAudio objects = 5;</code>
     */
    private void addAllObjects(
            Iterable<? extends AudioFiles$CachedAudio> values) {
        ensureObjectsIsMutable();
        AbstractMessageLite.addAll(
                values, objects_);
    }
    /**
     * <code>repeated .AudioFiles.CachedAudio objects = 5;</code>
     */
    private void clearObjects() {
        objects_ = emptyProtobufList();
    }
    /**
     * <code>repeated .AudioFiles.CachedAudio objects = 5;</code>
     */
    private void removeObjects(int index) {
        ensureObjectsIsMutable();
        objects_.remove(index);
    }

    public static AudioFiles$CachedAudioList parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static AudioFiles$CachedAudioList parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static AudioFiles$CachedAudioList parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static AudioFiles$CachedAudioList parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static AudioFiles$CachedAudioList parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static AudioFiles$CachedAudioList parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static AudioFiles$CachedAudioList parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static AudioFiles$CachedAudioList parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static AudioFiles$CachedAudioList parseDelimitedFrom(InputStream input)
            throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static AudioFiles$CachedAudioList parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static AudioFiles$CachedAudioList parseFrom(CodedInputStream input)
            throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static AudioFiles$CachedAudioList parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static CachedAudioListBuilder newBuilder() {
        return (CachedAudioListBuilder) DEFAULT_INSTANCE.createBuilder();
    }
    public static CachedAudioListBuilder newBuilder(AudioFiles$CachedAudioList prototype) {
        return (CachedAudioListBuilder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    // Static access to the private adder for code outside this class.
    public static void appendObject(AudioFiles$CachedAudioList list, AudioFiles$CachedAudio audio) {
        list.addObjects(audio);
    }

    public static AudioFiles$CachedAudioList defaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    public final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new AudioFiles$CachedAudioList();
            }
            case NEW_BUILDER: {
                return new CachedAudioListBuilder(DEFAULT_INSTANCE);
            }
            case BUILD_MESSAGE_INFO: {
                java.lang.Object[] objects = new java.lang.Object[] {
                        "objects_",
                        AudioFiles$CachedAudio.class,
                };
                String info =
                        "\u0000\u0001\u0000\u0000\u0005\u0005\u0001\u0000\u0001\u0000\u0005\u001b";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<AudioFiles$CachedAudioList> parser = PARSER;
                if (parser == null) {
                    synchronized (AudioFiles$CachedAudioList.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<AudioFiles$CachedAudioList>(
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


    private static final AudioFiles$CachedAudioList DEFAULT_INSTANCE;
    static {
        AudioFiles$CachedAudioList defaultInstance = new AudioFiles$CachedAudioList();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(
                AudioFiles$CachedAudioList.class, defaultInstance);
    }

    public static AudioFiles$CachedAudioList getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile Parser<AudioFiles$CachedAudioList> PARSER;

    public static Parser<AudioFiles$CachedAudioList> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
