/*
 * Contract for an object that holds appenders: add one, enumerate all, test whether one is
 * attached, or remove all.
 */
package com.tencent.tga.tlog;

import com.tencent.tga.tlog.appender.Appender;

import java.util.Enumeration;

public interface AppenderAttachable {

  public void addAppender(Appender appender);

  public Enumeration<Appender> getAllAppenders();

  public boolean isAttached(Appender appender);

  public void removeAllAppenders();

}
