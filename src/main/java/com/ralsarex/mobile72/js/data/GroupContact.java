/*
 * Stores a group member's identity, contact details, role and join state as ORM columns, with no
 * behaviour of its own.
 */
package com.ralsarex.mobile72.js.data;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class GroupContact implements Serializable{
    private static final long serialVersionUID = -6246130341205792988L;
 
    /**
     * id, name and usertype are unique only as a combination, so the same id and name may repeat
     * under a different usertype.
     */
    @DatabaseField(uniqueCombo = true)
    protected long id;
    @DatabaseField(uniqueCombo = true)
    protected String name;
    @DatabaseField(uniqueCombo=true)
    protected int usertype;
    @DatabaseField
    protected String avatar;
    @DatabaseField
    protected String phone;
    
    @DatabaseField
    protected int type;
    
    @DatabaseField
    protected int memberRole;//最初群创建者（群主）角色为0,否则为1
    
    @DatabaseField
    protected int memberState;//群成员状：0加入失败，1正在加入2已加入
}
