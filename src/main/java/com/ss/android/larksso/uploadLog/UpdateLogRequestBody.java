/*
 * Holds the request body for a log upload: a header describing the tenant, user, device and SDK,
 * plus a list of entries, each pairing a log type with a string payload. DataDataEntity is a
 * single log record, built through its builder.
 */
package com.ss.android.larksso.uploadLog;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.List;

public class UpdateLogRequestBody implements Serializable {

  public HeaderEntity header;
  public List<DataEntity> data;

  public static class HeaderEntity implements Serializable {

    /**
     * The fastjson JSONField annotations give fields snake_case JSON keys such as "tenant_id";
     * fields without one keep their Java name.
     */
    @JSONField(name = "tenant_id") public String tenantId;
    public String version;
    @JSONField(name = "seq_id") public String seqId;
    @JSONField(name = "user_id") public String userId;
    @JSONField(name = "os_version") public String osVersion;
    @JSONField(name = "device_model") public String deviceModel;
    @JSONField(name = "display_name") public String displayName;
    @JSONField(name = "device_id") public String deviceId;
    public String aid;
    public String os;
    @JSONField(name = "sdk_version") public String sdkVersion;
  }

  public static class DataEntity implements Serializable {

    @JSONField(name = "log_type")
    public String logType;
    /**
     * A plain string; fastjson writes it as a JSON string value, not as a nested object.
     */
    public String data;


  }

  public static class DataDataEntity implements Serializable {

    public String time;
    public String thread;

    public String level;
    public String message;
    public String module;
    public String file;
    public String target;
    public int line;
    @JSONField(name = "module_path")
    public String modulePath;
    public int pid;

    public static DataDataEntityBuilder newBuilder() {
      return new DataDataEntityBuilder();
    }

    public static class DataDataEntityBuilder {

      public long time;
      public String thread;
      public String level;
      public String message;
      public String module;
      public String file;
      public String target;
      public boolean async;
      public boolean verbose = false;
      public String modulePath;

      public DataDataEntity build() {
        DataDataEntity entity = new DataDataEntity();
        // The builder keeps time as a long and stores it as decimal text, so 12345L becomes
        // "12345".
        entity.time = String.valueOf(time);
        entity.thread = thread;
        entity.level = level;
        entity.message = message;
        entity.module = module;
        entity.file = file;
        entity.target = target;
        entity.modulePath = modulePath;
        // The line and pid fields are never set here, so they stay 0, and async and verbose are
        // not copied into the entity.
        return entity;
      }
    }
  }
}
