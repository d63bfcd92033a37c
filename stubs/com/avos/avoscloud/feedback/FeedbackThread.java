// Stands in for LeanCloud's SDK: this device's feedback thread, stored as a FeedbackThread object.
package com.avos.avoscloud.feedback;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

import java.util.ArrayList;
import java.util.List;

public class FeedbackThread {
    private final AVObject thread;

    FeedbackThread(AVObject thread) {
        this.thread = thread;
    }

    /** Kept with the thread when the next message is sent. */
    public void setContact(String contact) {
        thread.put("contact", contact);
    }

    @SuppressWarnings("unchecked")
    List<String> messages() {
        List<String> messages = thread.getList("messages");
        return messages == null ? new ArrayList<String>() : messages;
    }

    void send(String message) {
        List<String> messages = new ArrayList<>(messages());
        messages.add(message);
        thread.put("messages", messages);
        if (AVUser.getCurrentUser() != null) {
            thread.put("user", AVUser.getCurrentUser());
        }
        thread.saveInBackground();
    }
}
