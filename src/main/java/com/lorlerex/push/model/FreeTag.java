/*
 * A key with one or more string values, used both to stage tag changes and to move tags to and
 * from JSON. Values keep insertion order and may repeat, since addValue does not check for
 * duplicates. Static helpers find a tag by key or by key-value pair, and getAsJsonObject turns a
 * list into one object with a member per key.
 */
package com.lorlerex.push.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.melrotia.common.JsonHelper;

import java.io.Serializable;
import java.util.ArrayList;

public class FreeTag implements Serializable {
    private static final long serialVersionUID = -3644065011016099813L;
    /*
    Gli values sono liste di value di tipo string legate alla chiave
    esempio
     icecream possible valoro flavour  =>chocolate, vanilla
     */
    private String key;
    private ArrayList<String> values;
    public FreeTag(String k,String v){
        this.key=k;
        this.values=new ArrayList<String>(1);
        this.values.add(v);
    }

    /**
     * values starts null here, and parseJson creates the list.
     */
    public FreeTag(JsonObject jsonObject, String key) {
        this.parseJson(jsonObject,key);
    }

    public void addValue(String v){
        this.values.add(v);
    }

    /**
     * Aggiunge un value, svuotando gli altri precedenti
     * @param v value
     */
    public void addValueExclusively(String v){
        this.values.clear();
        this.values.add(v);
    }
    /**
     * Removes only the first equal occurrence; v must be non-null because equals is called on it.
     */
    public void removeValue(String v){
        int index=-1;
        for(int i=0;i<values.size();i++){
            if(v.equals(values.get(i))){
                index=i;
                break;
            }
        }
        if(index!=-1)
            values.remove(index);
    }

    /**
     * The key must be present in jsonObject, because isJsonArray is called directly on the result
     * of get. An array contributes each element as a string, and anything else contributes one
     * string value.
     */
    public void parseJson(JsonObject jsonObject, String key){
        if(values==null)
            values=new ArrayList<String>();
        else
            values.clear();
        this.key=key;
        JsonElement jsonElement=jsonObject.get(key);
        if(jsonElement.isJsonArray()){
            JsonArray jsonArray=JsonHelper.getJsonArray(jsonObject,key);
            for(JsonElement je:jsonArray){
                values.add(je.getAsString());
            }
        }else{
            values.add(JsonHelper.getPrimitiveJsonStringValue(jsonObject,key));
        }
    }
    /**
     * Mirrors parseJson: no values gives null, one value gives a primitive, and more give an
     * array, so [vanilla] becomes "vanilla" and [chocolate, vanilla] becomes
     * ["chocolate","vanilla"].
     */
    public JsonElement getAsJsonElement(){
        if(values==null || values.size()<=0)
            return null;
        JsonElement jsonElement=null;
        if(values.size()==1){
            jsonElement=new JsonPrimitive(values.get(0));
        }else{
            JsonArray jsonArray=new JsonArray();
            for(String v:values){
                jsonArray.add(new JsonPrimitive(v));
            }
            jsonElement=jsonArray;
        }
        return jsonElement;
    }
    /**
     * Matches only when the key is equal and v is among the values; a null v never matches.
     */
    public boolean contains(String k, String v){
        if(!this.key.equals(k))
            return false;
        if(values==null || v==null)
            return false;
        for(String vv:values){
            if(vv!=null && v.equals(vv))
                return true;
        }
        return false;
    }
    public static boolean containsInList(ArrayList<FreeTag> list,String k, String v){
        for(FreeTag ft:list){
            if(ft.contains(k,v))
                return true;
        }
        return false;
    }

    /**
     * Returns the first tag with that key, ignoring its values.
     */
    public static FreeTag findInList(ArrayList<FreeTag> list,String k){
        for(FreeTag ft:list){
            if(ft.key.equals(k))
                return ft;
        }
        return null;
    }

    /**
     * Tags without values are left out; if the list holds the same key twice, the later tag
     * replaces the earlier member in the Gson object.
     */
    public static JsonObject getAsJsonObject(ArrayList<FreeTag> ft){
        JsonObject jsonObject=new JsonObject();
        JsonElement je;
        for(FreeTag freeTag: ft){
            je=freeTag.getAsJsonElement();
            if(je!=null)
                jsonObject.add(freeTag.key, je);
        }
        return jsonObject;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public ArrayList<String> getValues() {
        return values;
    }

    public void setValues(ArrayList<String> values) {
        this.values = values;
    }
    public String toString(){
        String ret="key ="+key;
        if(values!=null){
            for(String v:values) {
                ret += ", v = " + v;
            }
        }
        return ret;
    }

}
