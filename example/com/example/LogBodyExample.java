/*
 * Builds one log-upload body from the command-line arguments, with a fixed header and one data
 * entry per message, and prints it as indented JSON.
 */
package com.example;

import com.alibaba.fastjson.JSON;
import com.ss.android.larksso.uploadLog.UpdateLogRequestBody;
import com.ss.android.larksso.uploadLog.UpdateLogRequestBody.DataDataEntity;
import java.util.ArrayList;

/** Prints, as JSON, the upload body of the log messages given as arguments. */
public class LogBodyExample {
  public static void main(String[] messages) {
    UpdateLogRequestBody body = new UpdateLogRequestBody();
    body.header = new UpdateLogRequestBody.HeaderEntity();
    body.header.tenantId = "1";
    body.header.seqId = "1";
    body.header.deviceId = "example-device";
    body.header.os = "android";
    body.data = new ArrayList<>();
    // Each entry holds its line as a JSON string in data rather than as a nested object, so the
    // printed body has JSON inside JSON; with no arguments the loop adds nothing and data stays
    // empty.
    for (String message : messages) {
      DataDataEntity.DataDataEntityBuilder line = DataDataEntity.newBuilder();
      line.time = System.currentTimeMillis();
      line.thread = Thread.currentThread().getName();
      line.level = "INFO";
      line.message = message;
      line.modulePath = "com/example/LogBodyExample";
      UpdateLogRequestBody.DataEntity entry = new UpdateLogRequestBody.DataEntity();
      entry.logType = "log";
      entry.data = JSON.toJSONString(line.build());
      body.data.add(entry);
    }
    // The second argument true makes fastjson pretty-print the output.
    System.out.println(JSON.toJSONString(body, true));
  }
}
