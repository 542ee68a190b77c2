/*
 * Stores and reads values in one private SharedPreferences file, named at construction, that every
 * call opens again. getValue picks a typed read from the requested class and falls back to a fixed
 * default when the key is missing. setObject stores an object by Java-serializing it,
 * Base64-encoding the bytes and committing the result as a string under the key. getObject
 * reverses those steps and gives null when the key is absent or the bytes cannot be turned back
 * into an object.
 */
package com.ralsarex.mobile72.js.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public class SharedPreferencesUtils {
	
	/**
	 * Only getValue checks this for null; setObject and getObject call it directly.
	 */
	Context context;
	String name;
	
	public SharedPreferencesUtils(Context context,String name) {
		this.context=context;
		this.name=name;
	}
	
	
	 /**
	  * A missing key does not give null here: for example, getValue("n", Integer.class) returns 0
	  * and getValue("s", String.class) returns "".
	  */
	 public <T> T getValue(String key , Class<T> clazz) {  
	        T value = null;  
	        if(context == null) {  
	            throw new RuntimeException("请先调用带有context，name参数的构造！");  
	        }  
	        SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);  
	        value = getValue(key, clazz, sp);  
	          
	        return value;  
	    }  
	  
	    /** 
	     * 按类型读取 Integer、String、Boolean、Long、Float，其他类型返回 null 
	     */  
	  
	    @SuppressWarnings("unchecked")  
	    private <T> T getValue (String key , Class<T> clazz , SharedPreferences sp) {  
	        // 包装类型没有无参构造，直接比较类型而不是实例化
	        if(clazz == Integer.class) {  
	            // Android's typed getters throw ClassCastException if the key holds a different
	            // type, so the class asked for must match how the value was written.
	            return (T) Integer.valueOf(sp.getInt(key, 0));  
	          
	        }else if(clazz == String.class) {  
	            return (T) sp.getString(key, "");  
	        }else if(clazz == Boolean.class) {  
	            return (T) Boolean.valueOf(sp.getBoolean(key, false));  
	        }else if(clazz == Long.class) {  
	            return (T) Long.valueOf(sp.getLong(key, 0));  
	  
	        }else if(clazz == Float.class) {  
	            return (T) Float.valueOf(sp.getFloat(key, 0.0f));  
	        }  
	  
	        // Any class other than the five wrappers, such as Double.class, ends here with null.
	        return null;  
	    }  
	  
	    /** 
	     * @param object 需要存入的object必须要实现Serializable接口 
	     */  
	  
	    public void setObject(String key ,Object object) {  
	  
	            SharedPreferences sp = context.getSharedPreferences(name,Context.MODE_PRIVATE);  
	              
	              
	            ByteArrayOutputStream baos = new ByteArrayOutputStream();  
	            ObjectOutputStream out = null;  
	  
	            try {  
	                // The ObjectOutputStream writes a stream header first, and writeObject throws
	                // NotSerializableException, an IOException, for objects that do not implement
	                // Serializable; the key is then left unchanged.
	                out = new ObjectOutputStream(baos);  
	                out.writeObject(object);  
	                // Base64.DEFAULT may insert line breaks; getObject decodes with the same flag,
	                // so the stored string round-trips.
	                String objectVal = new String(android.util.Base64.encode(baos.toByteArray(), android.util.Base64.DEFAULT));  
	                              
	                SharedPreferences.Editor editor = sp.edit();  
	                editor.putString(key, objectVal);  
	                // commit writes synchronously, so a getObject call right after this returns
	                // the new value.
	                editor.commit();  
	            } catch (IOException e) {  
	                e.printStackTrace();  
	            }finally {  
	                try {  
	                    if(baos != null) {  
	                        baos.close();  
	                    }  
	                    if(out != null) {  
	                        out.close();  
	                    }  
	                } catch (IOException e) {  
	                    e.printStackTrace();  
	                }  
	            }  
	              
	          
	    }  
	  
	    @SuppressWarnings("unchecked")  
	    public <T> T getObject(String key ,Class<T> clazz) {  
	        SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);  
	        T t = null;  
	        // Checking contains first keeps a null string from reaching Base64.decode.
	        if(!sp.contains(key)) {  
	            return null;  
	        }  
	          
	        String objectVal = sp.getString(key, null);  
	        byte[] buffer = android.util.Base64.decode(objectVal, android.util.Base64.DEFAULT);  
	        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);  
	        ObjectInputStream ois = null;  
	        try {  
	            ois = new ObjectInputStream(bais);  
	            // On any of the caught failures t stays null, so callers see the same result as
	            // for a missing key.
	            t = (T) ois.readObject();  
	        } catch (StreamCorruptedException e) {  
	            e.printStackTrace();  
	        } catch (IOException e) {  
	            e.printStackTrace();  
	        } catch (ClassNotFoundException e) {  
	            e.printStackTrace();  
	        }finally {  
	            try {  
	                if(bais != null) {  
	                    bais.close();  
	                }  
	                if(ois != null) {  
	                    ois.close();  
	                }  
	            } catch (IOException e) {  
	                e.printStackTrace();  
	            }  
	              
	        }  
	        return t;  
    }
}
