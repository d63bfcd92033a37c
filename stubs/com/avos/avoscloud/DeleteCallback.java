// Stands in for LeanCloud's SDK: called when a delete ends.
package com.avos.avoscloud;

public abstract class DeleteCallback {
    public abstract void done(AVException e);
}
