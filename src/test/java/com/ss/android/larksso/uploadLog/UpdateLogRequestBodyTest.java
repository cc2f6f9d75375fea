/*
 * Checks that a log upload body, with one entry whose data is a builder-made line turned into a
 * JSON string, serialises through fastjson under the snake_case names tenant_id, seq_id,
 * device_id, log_type and module_path.
 */
package com.ss.android.larksso.uploadLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ss.android.larksso.uploadLog.UpdateLogRequestBody.DataDataEntity;
import java.util.List;
import org.junit.Test;

public class UpdateLogRequestBodyTest {
  @Test
  public void aBodyOfBuiltLinesSerialisesUnderTheAnnotatedNames() {
    DataDataEntity.DataDataEntityBuilder builder = DataDataEntity.newBuilder();
    builder.time = 1765561200123L;
    builder.thread = "main";
    builder.level = "INFO";
    builder.message = "signed in";
    builder.module = "sso";
    builder.file = "login.rs";
    builder.target = "sso::login";
    builder.modulePath = "sso/login";
    builder.async = true;
    UpdateLogRequestBody body = new UpdateLogRequestBody();
    body.header = new UpdateLogRequestBody.HeaderEntity();
    body.header.tenantId = "t1";
    body.header.seqId = "7";
    body.header.deviceId = "d9";
    body.data = List.of(new UpdateLogRequestBody.DataEntity());
    body.data.get(0).logType = "client";
    body.data.get(0).data = JSON.toJSONString(builder.build());

    // Round-trips through a JSON string so the keys checked are the serialised names, not the Java
    // field names.
    JSONObject json = JSON.parseObject(JSON.toJSONString(body));
    JSONObject header = json.getJSONObject("header");
    assertEquals(List.of("t1", "7", "d9"), List.of(header.get("tenant_id"), header.get("seq_id"), header.get("device_id")));
    JSONObject entry = json.getJSONArray("data").getJSONObject(0);
    assertEquals("client", entry.get("log_type"));
    // The entry's data is a string holding JSON, so it needs a second parse.
    JSONObject line = JSON.parseObject(entry.getString("data"));
    // time is expected back as a string although the builder takes a long.
    assertEquals("1765561200123", line.get("time"));
    assertEquals(List.of("main", "INFO", "signed in", "sso", "login.rs", "sso::login", "sso/login"),
        List.of(line.get("thread"), line.get("level"), line.get("message"), line.get("module"), line.get("file"),
            line.get("target"), line.get("module_path")));
    // async was set to true yet must not appear in the line's JSON.
    assertFalse(line.containsKey("async"));
  }
}
