/*
 * Runs one of two actions chosen by kind: kind 0 validates the password-reset form and starts the
 * reset request, and any other kind closes the activity.
 */
package app.core;

import com.dalmelin.app.ui.ForgotPasswordActivity;

import app.util.ActionConsumer;
import app.util.AuroraHelper;

public final class ForgotPasswordTask implements Runnable{
public final byte kind;
public final ForgotPasswordActivity activity;

public ForgotPasswordTask(ForgotPasswordActivity a,byte kind){this.kind=kind;activity=a;}

@Override public void run(){
switch(kind){
case 0:{
ForgotPasswordActivity a=activity;
String email=a.emailInput.getText().toString().trim();
String code=a.resetController.codeField.getText().toString().trim();
String password=a.newPasswordInput.getText().toString();
String error;
if(!AuroraHelper.isValidEmail(email))error="请输入有效邮箱";
else{
// Checks run in order (email, six-digit code, password strength, confirmation match), and only the
// first failing check's message is shown.
if(code!=null&&code.matches("[0-9]{6}")){
if(!AuroraHelper.isStrongPassword(password))error="新密码需为 8–72 位且包含字母和数字";
else{
// On success it returns early so showError is skipped.
if(password.equals(a.confirmPasswordInput.getText().toString())){a.task(new com.dalmelin.app.ui.AccountActionCallable(a,email,code,password,(byte)0),new ActionConsumer(a,(byte)0));return;}
error="两次输入的新密码不一致";
}
}else error="请输入 6 位数字验证码";
}
a.showError(error);
}
return;
default:{ForgotPasswordActivity a=activity;a.finish();}
}
}
}
