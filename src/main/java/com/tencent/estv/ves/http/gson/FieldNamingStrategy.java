/*
 * Maps a reflected field to the name it should be given.
 */
package com.tencent.estv.ves.http.gson;

import java.lang.reflect.Field;

public interface FieldNamingStrategy {

    public String translateName(Field f);

}
