// Stands in for LeanCloud's SDK: called with the number of matching objects.
package com.avos.avoscloud;

public abstract class CountCallback {
    public abstract void done(int count, AVException e);
}
