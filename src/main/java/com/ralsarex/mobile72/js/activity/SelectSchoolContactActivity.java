/*
 * Lets the user choose message receivers from three server-loaded trees: school classes, internet
 * classes and groups. Any receivers chosen earlier arrive in the launching intent and are used to
 * pre-check matching nodes. loadDataFromServer flattens the server JSON into one TreeElement list
 * per tree, with node levels that depend on the account's user type. On confirm,
 * getGroupsFromSchool reads those lists back with the same level rules and builds Group objects
 * holding their checked Person members. That list is returned to the caller under RECEIVER_RESULT.
 */
package com.ralsarex.mobile72.js.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.Grade;
import com.ralsarex.mobile72.js.data.Group;
import com.ralsarex.mobile72.js.data.Person;
import com.ralsarex.mobile72.js.data.SchoolData;
import com.ralsarex.mobile72.js.http.WDJsonObjectRequest;
import com.ralsarex.mobile72.js.tree.TreeElement;
import com.ralsarex.mobile72.js.tree.TreeViewReceiver;
import com.ralsarex.mobile72.js.utils.Utilities;
import com.ralsarex.mobile72.sz.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen that pre-checks earlier choices, loads receiver trees from the server and returns the
 * selection as an ArrayList of Group under RECEIVER_RESULT with RESULT_OK.
 */
public class SelectSchoolContactActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = SelectSchoolContactActivity.class
            .getSimpleName();
    /**
     * Intent extra key under which the caller reads the selected groups.
     */
    public static final String RECEIVER_RESULT = "receiver_result";
    private Button mbtRight;
    /**
     * Flat depth-first node lists, one per tree; each node's level and parentId encode the
     * hierarchy that getGroupsFromSchool walks back.
     */
    private List<TreeElement> mSchoolElements;
    private List<TreeElement> mClassElements;
    private List<TreeElement> mGroupElements;
    
    /**
     * Earlier selection passed in by the caller; it stays null when the intent has no extras, and
     * getChecked then reports every node as unchecked.
     */
    private ArrayList<Group> chooseReceivers;
    /**
     * Account user type; 5 and 10 get a school-rooted tree, 4 a grade-rooted tree, and every other
     * value a class-rooted tree.
     */
    private int userRole = 0;
    LinearLayout llSchool;
	LinearLayout llClass;
	LinearLayout llGroup;
	TextView tvSchool;
	TextView tvClass;
	TextView tvGroup;
    CheckBox ckSchool;
    CheckBox ckClass;
    CheckBox ckGroup;
    TreeViewReceiver treeSchool;
    TreeViewReceiver treeClass;
    TreeViewReceiver treeGroup;
    
    /**
     * Result list, created on the first confirm and then cleared and refilled on each later
     * confirm.
     */
    private ArrayList<Group> mGroups;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_school_contact);
        // A missing extras bundle throws inside this block and is only logged, so the screen still
        // opens with nothing pre-checked.
        try{
        	 Bundle bundle = getIntent().getExtras(); 
        	 chooseReceivers = (ArrayList<Group>) bundle.getSerializable("chooseReceivers"); 
        }catch(Exception e){
        	e.printStackTrace();
        }
        // initUI must run first, because initData writes to the views it looks up.
        initUI();
        initData();
    }

    private void initUI() {
        mbtRight = (Button) findViewById(R.id.set);
        mbtRight.setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        llSchool = (LinearLayout) findViewById(R.id.llSchool);
        llClass = (LinearLayout) findViewById(R.id.llClass);
        llGroup = (LinearLayout) findViewById(R.id.llGroup);
        tvSchool = (TextView) findViewById(R.id.tvSchool);
        tvClass = (TextView) findViewById(R.id.tvClass);
        tvGroup = (TextView) findViewById(R.id.tvGroup);
        ckSchool = (CheckBox) findViewById(R.id.ckSchool);
        ckClass = (CheckBox) findViewById(R.id.ckClass);
        ckGroup = (CheckBox) findViewById(R.id.ckGroup);
        treeSchool = (TreeViewReceiver) findViewById(R.id.treeSchool);
        treeClass = (TreeViewReceiver) findViewById(R.id.treeClass);
        treeGroup = (TreeViewReceiver) findViewById(R.id.treeGroup);
    }

    private void initData() {
        setTitle("选择收件人");
        mbtRight.setText("完成");
        mbtRight.setVisibility(View.VISIBLE);
        mbtRight.setEnabled(true);
        mbtRight.setClickable(true);
        mSchoolElements = new ArrayList<TreeElement>();
        mClassElements = new ArrayList<TreeElement>();
        mGroupElements = new ArrayList<TreeElement>();
        // Read before the request is sent; both the tree building and the later read-back branch
        // on this value, so it has to stay unchanged while the screen is open.
        userRole = BaseApplication.getInstance().getDefaultAccount().userType;
        // The heading of the first section names the top level of its tree, which depends on the
        // role in the same way as the node levels.
        if(userRole == 10 || userRole == 5){
       	 tvSchool.setText("认证学校");
        }else if(userRole == 4){
       	 tvSchool.setText("认证年级");
        }else{
       	 tvSchool.setText("认证班级");
        }
        // Each select-all box checks or unchecks every node of its own tree through doAllCheck.
        ckSchool.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	treeSchool.doAllCheck(isChecked);
            }
		});
        ckClass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	treeClass.doAllCheck(isChecked);
            }
		});
        ckGroup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	treeGroup.doAllCheck(isChecked);
            }
		});
        
        // Starts the request; the lists stay empty until the response arrives, so a confirm tapped
        // before then returns an empty list.
        loadDataFromServer();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.set:
            	 // The list is cleared before refilling, so a second confirm does not duplicate
            	 // groups.
            	 if (mGroups == null) {
                     mGroups = new ArrayList<Group>();
                 }
                 mGroups.clear();
                 mGroups.addAll(getGroupsFromSchool());
                 Intent intent = new Intent();
                 // ArrayList is Serializable, so the whole list, with each Group's persons,
                 // travels in the result intent.
                 intent.putExtra(RECEIVER_RESULT, mGroups);
                 setResult(RESULT_OK, intent);
                 finish();
                break;

            default:
                break;
        }
    }
    /**
     * Turns checked tree nodes into groups: class-level nodes become Groups and checked member
     * nodes become Persons keyed by their parent id. Persons are then attached to their group, and
     * only groups that are checked or have at least one checked person are kept. Ids are parsed
     * with Long.valueOf, so each node id must be a numeric string.
     */
    private List<Group> getGroupsFromSchool(){
        List<Group> groups= new ArrayList<Group>();
        List<Person> persons = new ArrayList<Person>();
        //添加设置checked的数据
        for (TreeElement treeElement: mSchoolElements){
			// For roles 5 and 10 classes sit at level 3 and members at level 4; school and grade
			// nodes (levels 1 and 2) are skipped.
			if(userRole == 5 || userRole == 10){
				// Every class node becomes a Group, checked or not, so members can be attached
				// before the keep-or-drop test at the end.
				if(treeElement.getLevel() == 3){
					Group group = new Group();
					group.setId(Long.valueOf(treeElement.getId()));
					group.setName(treeElement.getTitle());
					group.setClassType(2);
					group.setType(0);
					group.setChecked(treeElement.getCheck());
					groups.add(group);
				}else {
					// Only checked members become Persons; an unchecked member is simply left out.
					if(treeElement.getLevel() == 4 && treeElement.getCheck()){
						Person person = new Person();
						person.setId(Long.valueOf(treeElement.getId()));
						person.setName(treeElement.getTitle());
						person.setChecked(true);
						person.setGroupId(Long.valueOf(treeElement.getParentId()));
						persons.add(person);
					}
				}
				
			}else if(userRole == 4){
				// Role 4 trees start at grade, so classes sit at level 2 and members at level 3.
				if(treeElement.getLevel() == 2){
					Group group = new Group();
					group.setId(Long.valueOf(treeElement.getId()));
					group.setName(treeElement.getTitle());
					group.setClassType(2);
					group.setType(0);
					group.setChecked(treeElement.getCheck());
					groups.add(group);
				}else {
					if(treeElement.getLevel() == 3 && treeElement.getCheck()){
						Person person = new Person();
						person.setId(Long.valueOf(treeElement.getId()));
						person.setName(treeElement.getTitle());
						person.setChecked(true);
						person.setGroupId(Long.valueOf(treeElement.getParentId()));
						persons.add(person);
					}
				}
				
			}else{
				// For other roles classes are roots at level 1 and members are at level 2,
				// matching the levels set in loadDataFromServer.
				if(treeElement.getLevel() == 1){
					Group group = new Group();
					group.setId(Long.valueOf(treeElement.getId()));
					group.setName(treeElement.getTitle());
					group.setClassType(2);
					group.setType(0);
					group.setChecked(treeElement.getCheck());
					groups.add(group);
				}else {
					if(treeElement.getLevel() == 2 && treeElement.getCheck()){
						Person person = new Person();
						person.setId(Long.valueOf(treeElement.getId()));
						person.setName(treeElement.getTitle());
						person.setChecked(true);
						person.setGroupId(Long.valueOf(treeElement.getParentId()));
						persons.add(person);
					}
				}
				
			}
		}
        
        // Internet-class nodes become Groups with class type 1, against 2 for school classes; the
        // earlier setChecked(true) is overwritten by the node's own check state.
        for (TreeElement treeElement: mClassElements){
            if(treeElement.getLevel() == 1){
            	Group group = new Group();
            	group.setId(Long.valueOf(treeElement.getId()));
				group.setName(treeElement.getTitle());
				group.setChecked(true);
				group.setClassType(1);
				group.setType(0);
				group.setChecked(treeElement.getCheck());
            	groups.add(group);
            }else {
				if(treeElement.getLevel() == 2 && treeElement.getCheck()){
					Person person = new Person();
					person.setId(Long.valueOf(treeElement.getId()));
					person.setName(treeElement.getTitle());
					person.setChecked(true);
					person.setGroupId(Long.valueOf(treeElement.getParentId()));
					persons.add(person);
				}
			}
        }
        // Group-tree nodes get type 1 and no class type, which marks them apart from the class
        // entries of type 0.
        for (TreeElement treeElement: mGroupElements){
        	if(treeElement.getLevel() == 1){
        		Group group = new Group();
    			group.setId(Long.valueOf(treeElement.getId()));
				group.setName(treeElement.getTitle());
				group.setType(1);
				group.setChecked(treeElement.getCheck());
				groups.add(group);
        	}else {
        		
				if(treeElement.getLevel() == 2 && treeElement.getCheck()){
					Person person = new Person();
					person.setId(Long.valueOf(treeElement.getId()));
					person.setName(treeElement.getTitle());
					person.setChecked(true);
					person.setGroupId(Long.valueOf(treeElement.getParentId()));
					persons.add(person);
				}
			}
        }
        
        // Example: group 12 unchecked plus a checked person with group id 12 is kept with that
        // person; group 13 unchecked with no checked persons is dropped.
        List<Group> importGroups = new ArrayList<Group>();
        //注入person到group中
        for (Group group : groups) {
         for (Person person : persons) {
          // Persons are matched to groups only by id, across all three trees.
          if (person.getGroupId() == group.getId()) {
           if (null == group.getPersons()) {
            group.setPersons(new ArrayList<Person>());
           }
           group.getPersons().add(person);
          }
         }
         // A checked group is kept even with no checked persons; selecting it whole is enough.
         if((group.getPersons() != null && group.getPersons().size() >0) || group.isChecked() ){
        	 importGroups.add(group);
         }
        }
        
        return importGroups;

    }
    
    /**
     * Posts the receiver-list command and, on success, builds the three node lists in depth-first
     * order. The trees are then bound and sized, and each section is shown only when its list is
     * non-empty.
     */
    private void loadDataFromServer() {
    	HashMap<String, String> params = new HashMap<String, String>();
    	params.put("commandtype","getHomeSchoolGroupInfo");
		final WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
				Consts.SERVER_GET_JXHD_RECEIVER, Request.Method.POST, params,
				true, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						LogUtils.i(response.toString());
						// A missing "ret" defaults to 1, so a response without a status is treated
						// as a failure and its "msg" is toasted.
						if (response.optInt("ret", 1) != 0) {
							Toast.makeText(SelectSchoolContactActivity.this, response.optString("msg"), Toast.LENGTH_SHORT).show();
							return;
						} else {
							try{
								JSONArray schoolList = response.optJSONArray("schoolList");
								// Each school node is followed by its grades, each grade by its
								// classes, and each class by its members, giving the flat
								// depth-first order the tree views expect.
								if(schoolList !=null && schoolList.length()>0){
									List<SchoolData> schoolDatas = SchoolData.parseFromJsonList(schoolList);
									if(schoolDatas !=null && schoolDatas.size()>0){
										for (int i = 0; i < schoolDatas.size(); i++) {
											// Schools with id 0 are skipped along with their whole
											// subtree; index i of schoolDatas is also used to
											// index schoolList, so both must hold the same entries
											// in the same order.
											if(schoolDatas.get(i).schoolId != 0l){
												TreeElement treeElement = new TreeElement();
												treeElement.setId(schoolDatas.get(i).schoolId+"");
												treeElement.setLevel(1);
												treeElement.setTitle(schoolDatas.get(i).schoolName);
												treeElement.setFold(false);
												treeElement.setHasParent(false);
												treeElement.setParentId("");
												// The grade list is read from the raw JSON at the
												// same index, which is needed to reach each grade's
												// orgList.
												JSONArray gradeList = schoolList.getJSONObject(i).optJSONArray("gradeList");
												treeElement.setHasChild(gradeList != null && gradeList.length() > 0);
												// School nodes are kept only for roles 5 and 10; for
												// other roles the grades below them become roots.
												if(userRole == 5 || userRole == 10){
													mSchoolElements.add(treeElement);
												}
												if(gradeList !=null && gradeList.length()>0){
													List<Grade> grades = Grade.parseFromJsonList(gradeList,schoolDatas.get(i).schoolId+"");
													if(grades !=null && grades.size()>0){
														for (int j = 0; j < grades.size(); j++) {
															TreeElement treeElement1 = new TreeElement();
															treeElement1.setId(grades.get(j).gradeId);
															// Grade nodes are built for every role, but only
															// added for roles 5, 4 and 10; for any other role
															// they exist only to supply gradeId as the parent of
															// the class nodes.
															if(userRole == 5 || userRole == 10){
																treeElement1.setLevel(2);
															}else{
																treeElement1.setLevel(1);
															}
															treeElement1.setTitle(grades.get(j).gradeName);
															treeElement1.setFold(false);
															treeElement1.setHasParent(true);
															treeElement1.setParentId(grades.get(j).schoolId);
															JSONArray classList = gradeList.getJSONObject(j).optJSONArray("orgList");
															treeElement1.setHasChild(classList != null && classList.length() > 0);
															// Together with the check above, this gives roles 5
															// and 10 school > grade > class > member, role 4
															// grade > class > member, and others class > member.
															if(userRole == 5 || userRole == 4 || userRole == 10){
																mSchoolElements.add(treeElement1);
															}
															if(classList !=null && classList.length()>0){
																for (int k = 0; k < classList.length(); k++) {
																	TreeElement treeElement2 = new TreeElement();
																	treeElement2.setId(classList.getJSONObject(k).optString("orgId"));
																	// Class levels must match the levels
																	// getGroupsFromSchool reads back for the same role.
																	if(userRole == 5 || userRole == 10){
																		treeElement2.setLevel(3);
																	}else if(userRole == 4){
																		treeElement2.setLevel(2);
																	}else{
																		treeElement2.setLevel(1);
																	}
																	treeElement2.setTitle(classList.getJSONObject(k).optString("orgName"));
																	treeElement2.setShowVip(true);
																	treeElement2.setFold(false);
																	treeElement2.setHasParent(true);
																	treeElement2.setParentId(grades.get(j).gradeId);
																	// A class is pre-checked only when an earlier Group
																	// with its id was checked; a null parent skips the
																	// parent and person checks.
																	treeElement2.setCheck(getChecked(treeElement2.getId(),null));
																	JSONArray classMember = classList.getJSONObject(k).optJSONArray("orgMembers");
																	treeElement2.setHasChild(classMember != null && classMember.length() > 0);
																	mSchoolElements.add(treeElement2);
																	if(classMember !=null && classMember.length()>0){
																		for (int l = 0; l < classMember.length(); l++) {
																			TreeElement treeElement3 = new TreeElement();
																			treeElement3.setId(classMember.getJSONObject(l).optString("id"));
																			if(userRole == 5 || userRole == 10){
																				treeElement3.setLevel(4);
																			}else if(userRole == 4){
																				treeElement3.setLevel(3);
																			}else{
																				treeElement3.setLevel(2);
																			}
																			treeElement3.setTitle(classMember.getJSONObject(l).optString("name"));
																			treeElement3.setFold(false);
																			treeElement3.setHasParent(true);
																			treeElement3.setParentId(classList.getJSONObject(k).optString("orgId"));
																			treeElement3.setHasChild(false);
																			// School members default to sex 1 when the field is
																			// absent, while internet-class and group members
																			// default to 0.
																			treeElement3.setSex(classMember.getJSONObject(l).optInt("sex",1));
																			treeElement3.setShowIcon(true);
																			// A member is pre-checked when its class was
																			// selected whole, or when its class's earlier Group
																			// lists it as a checked Person.
																			treeElement3.setCheck(getChecked(treeElement3.getId(),treeElement3.getParentId()));
																			mSchoolElements.add(treeElement3);
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
								// Internet classes form a second two-level tree: class roots at
								// level 1 and members at level 2, whatever the role.
								JSONArray InternetClassList = response.optJSONArray("InternetClassList");
								if(InternetClassList !=null && InternetClassList.length()>0){
									for (int i = 0; i < InternetClassList.length(); i++) {
										TreeElement treeElement1 = new TreeElement();
										// A missing orgId falls back to "0" so that getChecked can
										// still parse it.
										treeElement1.setId(InternetClassList.getJSONObject(i).optString("orgId","0"));
										treeElement1.setLevel(1);
										treeElement1.setTitle(InternetClassList.getJSONObject(i).optString("orgName",""));
										treeElement1.setFold(false);
										treeElement1.setHasParent(false);
										treeElement1.setParentId("");
										// getChecked throws on a non-numeric id; the catch below
										// then stops parsing, and the nodes built so far are still
										// shown.
										treeElement1.setCheck(getChecked(treeElement1.getId(),null));
										JSONArray classMember = InternetClassList.getJSONObject(i).optJSONArray("orgMembers");
										treeElement1.setHasChild(classMember != null && classMember.length() > 0);
										mClassElements.add(treeElement1);
										if(classMember !=null && classMember.length()>0){
											for (int j = 0; j < classMember.length(); j++) {
												TreeElement treeElement2 = new TreeElement();
												treeElement2.setId(classMember.getJSONObject(j).optString("id","0"));
												treeElement2.setLevel(2);
												treeElement2.setTitle(classMember.getJSONObject(j).optString("name",""));
												treeElement2.setFold(false);
												treeElement2.setHasParent(true);
												treeElement2.setParentId(treeElement1.getId());
												treeElement2.setHasChild(false);
												treeElement2.setSex(classMember.getJSONObject(j).optInt("sex",0));
												treeElement2.setShowIcon(true);
												treeElement2.setCheck(getChecked(treeElement2.getId(),treeElement2.getParentId()));
												mClassElements.add(treeElement2);
											}
										}
									}
								}
								// Groups are built like internet classes, with level 1 roots and
								// level 2 members, into the third list.
								JSONArray groupList = response.optJSONArray("groupList");
								if(groupList !=null && groupList.length()>0){
									for (int i = 0; i < groupList.length(); i++) {
										TreeElement treeElement1 = new TreeElement();
										treeElement1.setId(groupList.getJSONObject(i).optString("orgId","0"));
										treeElement1.setTitle(groupList.getJSONObject(i).optString("orgName","0"));
										treeElement1.setLevel(1);
										treeElement1.setFold(false);
										treeElement1.setHasParent(false);
										treeElement1.setParentId("");
										treeElement1.setCheck(getChecked(treeElement1.getId(),null));
										JSONArray groupMember = groupList.getJSONObject(i).optJSONArray("orgMembers");
										treeElement1.setHasChild(groupMember != null && groupMember.length() > 0);
										mGroupElements.add(treeElement1);
										if(groupMember !=null && groupMember.length()>0){
											for (int j = 0; j < groupMember.length(); j++) {
												TreeElement treeElement2 = new TreeElement();
												treeElement2.setId(groupMember.getJSONObject(j).optString("id","0"));
												treeElement2.setTitle(groupMember.getJSONObject(j).optString("name",""));
												treeElement2.setSex(groupMember.getJSONObject(j).optInt("sex",0));
												treeElement2.setLevel(2);
												treeElement2.setFold(false);
												treeElement2.setHasParent(true);
												treeElement2.setParentId(treeElement1.getId());
												treeElement2.setHasChild(false);
												treeElement2.setShowIcon(true);
												// A member of a group that was selected whole comes
												// back checked, as does one listed as a checked
												// Person of that group.
												treeElement2.setCheck(getChecked(treeElement2.getId(),treeElement2.getParentId()));
												mGroupElements.add(treeElement2);
											}
										}
									}
								}
							}catch(Exception e){
								e.printStackTrace();
							}
							// This runs after the catch, so the trees are bound even when parsing
							// stopped partway; the heights are set because the lists sit inside a
							// larger layout.
							treeSchool.initData(context, mSchoolElements);
							Utilities.setListViewHeightBasedOnChildren(treeSchool);
							treeClass.initData(context, mClassElements);
							Utilities.setListViewHeightBasedOnChildren(treeClass);
							treeGroup.initData(context, mGroupElements);
							Utilities.setListViewHeightBasedOnChildren(treeGroup);
							// A section's header and tree are hidden together when its list is
							// empty, so the screen shows only sections that have receivers.
							if(mSchoolElements.size() >0){
								llSchool.setVisibility(View.VISIBLE);
								treeSchool.setVisibility(View.VISIBLE);
					        }else{
					        	llSchool.setVisibility(View.GONE);
					        	treeSchool.setVisibility(View.GONE);
					        }
							if(mClassElements.size() >0){
								llClass.setVisibility(View.VISIBLE);
								treeClass.setVisibility(View.VISIBLE);
					        }else{
					        	llClass.setVisibility(View.GONE);
					        	treeClass.setVisibility(View.GONE);
					        }
							if(mGroupElements.size() >0){
								llGroup.setVisibility(View.VISIBLE);
								treeGroup.setVisibility(View.VISIBLE);
					        }else{
					        	llGroup.setVisibility(View.GONE);
					        	treeGroup.setVisibility(View.GONE);
					        }
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Network and server errors only show a toast; the sections keep their
						// layout state and no tree is bound.
						Toast.makeText(SelectSchoolContactActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
					}
				});
		// The request is queued under this class's tag.
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}
    /**
     * Returns whether a node was in the earlier selection: its own id is a checked Group, or its
     * parent is a checked Group, or the parent Group holds a checked Person with this id. Example:
     * with Group 12 unchecked holding checked Person 7, ("7","12") gives true and ("12",null)
     * gives false.
     */
    private boolean getChecked(String id,String parentId){
		boolean res = false;
		long Id = Long.parseLong(id);
		// A null parent maps to 0 so the person comparison below can still run; the direct parent
		// check is skipped for it.
		long ParentId = parentId == null ? 0l : Long.parseLong(parentId);
		// With no earlier selection, every node starts unchecked.
		if(chooseReceivers == null || chooseReceivers.size() == 0){
			return false;
		}
		for (int i = 0 ; i< chooseReceivers.size();i++ ) {
			Group group = chooseReceivers.get(i);
			// The first match ends the loop; otherwise the parent and person checks are tried
			// against the same group.
			if(group.getId() == Id && group.isChecked() == true){
				res = true;
				break;
			}else{
				// The parent check applies only to member nodes, since class and group roots pass
				// a null parent.
				if(parentId !=null ){
					if(ParentId == group.getId() && group.isChecked() == true){
						res = true;
						break;
					}
				}
				List<Person> persons = group.getPersons();
				if(persons == null || persons.size() == 0){
				  continue;
				}
				// Persons are searched only in the Group whose id is this node's parent, so an
				// equal person id under another group does not match.
				if(ParentId == group.getId()){
					for (int j = 0 ; j< persons.size();j++ ) {
						if(persons.get(j).getId() == Id && persons.get(j).isChecked() == true){
							res = true;
							break;
						}
					}
				}
			}
		}
		// False when no group, parent or person match was found.
		return res;
	}
}
