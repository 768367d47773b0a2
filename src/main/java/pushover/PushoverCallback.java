package pushover;

import push.Message2;

import java.util.List;

/**
 * Receives the results of login, registration and fetch. Every failure, including the "need2FA"
 * marker, arrives as text through onError.
 */
public interface PushoverCallback {
    void onError(String errorMessage);

    void onSuccess();

    void onMessages(List<Message2> messages);
}
