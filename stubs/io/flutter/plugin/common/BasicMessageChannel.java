// Stand-in for the Flutter engine: a caller plays the Dart side.
package io.flutter.plugin.common;

public class BasicMessageChannel<T> {

    private final BinaryMessenger messenger;
    private final String name;

    public BasicMessageChannel(BinaryMessenger messenger, String name, StandardMessageCodec codec) {
        this.messenger = messenger;
        this.name = name;
    }

    public void send(T message) {
        messenger.send(name, message);
    }
}
