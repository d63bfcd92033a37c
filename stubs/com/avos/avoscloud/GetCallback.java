// Stands in for LeanCloud's SDK: called with a fetched object.
package com.avos.avoscloud;

public abstract class GetCallback<T extends AVObject> {
    public abstract void done(T object, AVException e);
}
