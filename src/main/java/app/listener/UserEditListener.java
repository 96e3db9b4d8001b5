/*
 * Callback receiving a user once its edit has been saved.
 */
package app.listener;

import app.model.User;

public interface UserEditListener {
    void onUserSaved(User user);
}
