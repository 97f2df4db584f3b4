// Stand-in for the maker's common library, which cannot be had here (see README).
package com.tds.common.net.json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Captures T through an anonymous subclass, new TypeRef&lt;List&lt;X&gt;&gt;() {}, for decoding.
 */
public abstract class TypeRef<T> {

    public Type getType() {
        return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
