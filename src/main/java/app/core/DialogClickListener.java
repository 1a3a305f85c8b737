package app.core;

import android.content.DialogInterface;

import com.dalmelin.app.ui.BaseActivity;
import com.dalmelin.app.ui.NodesActivity;
import com.dalmelin.app.ui.ProfileActivity;

import app.util.PlanNode;

public final class DialogClickListener implements DialogInterface.OnClickListener{
public final byte kind;
public final BaseActivity activity;
public final Object payload;

public DialogClickListener(BaseActivity a,Object o,byte k){kind=k;activity=a;payload=o;}

/**
 * Kind 0 needs a NodesActivity and a PlanNode payload. Any other kind needs a ProfileActivity and
 * a String email. A mismatch throws ClassCastException.
 */
@Override public void onClick(DialogInterface d,int w){
byte k=kind;Object p=payload;BaseActivity a=activity;
switch(k){
case 0:{
NodesActivity nodes=(NodesActivity)a;
PlanNode node=(PlanNode)p;
nodes.task(new com.dalmelin.app.ui.EntitlementLoader(nodes,node,true),new com.dalmelin.app.ui.NodeSwitchCallback(nodes,node,true));
return;
}
default:{
ProfileActivity profile=(ProfileActivity)a;
String email=(String)p;
profile.task(new com.dalmelin.app.ui.ServerCallable(profile,email,(byte)1),new ProfileResultHandler(profile,(byte)4));
}
}
}
}
