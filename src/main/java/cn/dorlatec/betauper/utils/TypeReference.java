/*
 * Recovers the first type argument of a concrete subclass such as new
 * TypeReference<List<String>>(){}, returning Object when the direct superclass is not
 * parameterized.
 */
package cn.dorlatec.betauper.utils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class TypeReference<T> {

    public Type genericParamType() {
        Type superClass = getClass().getGenericSuperclass();
        if (superClass instanceof Class) {
            return Object.class;
        }

        return ((ParameterizedType) superClass).getActualTypeArguments()[0];
    }
}
