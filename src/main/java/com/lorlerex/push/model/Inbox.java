/*
 * An inbox entry built from server JSON. parseJson fills the summary fields, such as creation
 * time, thumbnail and notification flag, and parseJsonBody fills the detail fields, including
 * body. Both of them overwrite id, title, status and content type. createdOnEpoch is held in
 * seconds and formatted on demand, and generatePushMessage wraps a non-zero id in a PushMessage.
 */
package com.lorlerex.push.model;

import com.google.gson.JsonObject;
import com.melrotia.common.JsonHelper;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Inbox implements Serializable{
    /**
     * Values compared with the status field as parsed from the server.
     */
    public static final int STATUS_NOTREADEN=0;
    public static final int STATUS_READEN=10;
    private static final long serialVersionUID = -2020968559480963567L;

    /**
     * Zero means no server id, and generatePushMessage returns null in that case.
     */
    private int id = 0;
    /**
     * Seconds since the epoch; zero makes getFormattedCreateTime return null.
     */
    private long createdOnEpoch = 0;
    private int status;
    private String contentType;
    private String title;
    private String body;
    private String thumbUrl;
    private boolean notificatonSent;
    public Inbox(){}
    public Inbox(JsonObject jo){
        this.parseJson(jo);
    }

    /**
     * Leaves body untouched; parseJsonBody in turn leaves creation time, thumbnail and
     * notification flag untouched, so calling both keeps the fields of each.
     */
    public void parseJson(JsonObject jo) {
        this.id= JsonHelper.getPrimitiveJsonIntValue(jo,"id");
        this.createdOnEpoch= JsonHelper.getPrimitiveJsonLongValue(jo,"created_on");
        this.status= JsonHelper.getPrimitiveJsonIntValue(jo,"status");
        this.contentType= JsonHelper.getPrimitiveJsonStringValue(jo,"content_type");
        this.title= JsonHelper.getPrimitiveJsonStringValue(jo,"title");
        this.thumbUrl= JsonHelper.getPrimitiveJsonStringValue(jo,"thumb_url");
        this.notificatonSent= JsonHelper.getPrimitiveJsonBooleanValue(jo,"notification_sent");
    }
    public void parseJsonBody(JsonObject jo){
        this.id= JsonHelper.getPrimitiveJsonIntValue(jo,"id");
        this.title= JsonHelper.getPrimitiveJsonStringValue(jo,"title");
        this.body = JsonHelper.getPrimitiveJsonStringValue(jo,"body");
        this.status= JsonHelper.getPrimitiveJsonIntValue(jo,"status");
        this.contentType= JsonHelper.getPrimitiveJsonStringValue(jo,"content_type");
    }
    /**
     * Multiplies seconds by 1000 for the Calendar, so 1000 becomes 1,000,000 ms. It formats in the
     * default time zone, with a new SimpleDateFormat built from pattern and locale on each call.
     */
    public String getFormattedCreateTime(Locale locale, String pattern){
        String ret=null;
        if(this.createdOnEpoch!=0){
            Calendar calendar=Calendar.getInstance();
            calendar.setTimeInMillis(this.createdOnEpoch*1000);
            Date date=calendar.getTime();
            SimpleDateFormat simpleDateFormat=new SimpleDateFormat(pattern,locale);
            ret=simpleDateFormat.format(date);
        }
        return ret;
    }
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getCreatedOnEpoch() {
        return createdOnEpoch;
    }

    public void setCreatedOnEpoch(long createdOnEpoch) {
        this.createdOnEpoch = createdOnEpoch;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Returns null when id is 0; otherwise passes the id as the second constructor argument.
     */
    public PushMessage generatePushMessage() {
        PushMessage pm=null;
        if(this.id!=0) {
            pm=new PushMessage(0,this.id,null,true);
        }
        return pm;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public boolean isNotificatonSent() {
        return notificatonSent;
    }

    public void setNotificatonSent(boolean notificatonSent) {
        this.notificatonSent = notificatonSent;
    }

}
