// Stands in for LeanCloud's SDK: called when a save ends.
package com.avos.avoscloud;

public abstract class SaveCallback {
    public abstract void done(AVException e);
}
