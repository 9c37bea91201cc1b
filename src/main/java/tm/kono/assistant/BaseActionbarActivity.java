package tm.kono.assistant;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

/**
 * Base Activity  (include action bar support)
 *
 */
public class BaseActionbarActivity extends AppCompatActivity {

    /**
     * Each Activity keeps at most one tracked dialog. A new show call replaces this reference, so
     * dismissProgressDialog reaches only the most recently created dialog.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Activity 에서 Title Bar가 뜨지 않도록 한다.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
    }

    /**
     * 다이얼로그를 생성하는 메서드
     */
    protected void showProgressDialog() {
        // The guard stops a second dialog from being stacked while one is already visible. An
        // empty message gives a dialog with a spinner only.
        if (!isShowingProgressDialog()) {
            showProgressDialog("");
        }
    }

    /**
     * Progress Loading Dialog 의 cancelable을 설정하는 Method
     * @param isCancelable  cancelable 값
     */
    protected void setCancelableProgressLoadingDialog(boolean isCancelable) {
        // Precondition: one of the show methods must have run first. Otherwise mProgressDialog is
        // null and this throws NullPointerException.
        mProgressDialog.setCancelable(isCancelable);
    }

    /**
     * 다이얼로그를 생성하는 메서드
     */
    protected void showProgressLoadingDialog() {
        if (!isShowingProgressDialog()) {
            // 로딩중 다이얼로그 띄우기.
            showProgressDialog(getResources().getString(R.string.loading_progress_dialog_text));
        }
    }

    /**
     * 다이얼로그를 생성하는 메서드
     * @param context   현재 페이지의 Context
     */
    protected void showProgressLoadingDialog(Context context) {
        if (!isShowingProgressDialog()) {
            // 로딩중 다이얼로그 띄우기.
            showProgressDialog(context, getResources().getString(R.string.loading_progress_dialog_text));
        }
    }

    /**
     * 다이얼로그를 생성하는 메서드
     */
    protected void showProgressDialog(Context context, String message) {
        // This overload has no isShowing guard, so the guarded wrappers are the normal entry
        // point. The context must be able to show a window (an Activity), or show() fails.
        mProgressDialog = new ProgressDialog(context, R.style.NewDialog);
        mProgressDialog.setCanceledOnTouchOutside(false);
        // Both the back key and outside touches are disabled. The dialog closes only through
        // dismissProgressDialog, unless setCancelableProgressLoadingDialog(true) is called later.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    /**
     * 다이얼로그를 생성하는 메서드
     */
    protected void showProgressDialog(String message) {
        mProgressDialog = new ProgressDialog(BaseActionbarActivity.this, R.style.NewDialog);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(message);

        mProgressDialog.show();
    }

    /**
     * 다이얼로그가 존재하면, 종료시키는 메서드
     */
    protected void dismissProgressDialog() {
        // Safe to call when no dialog was ever created or when it is already closed.
        if (mProgressDialog!=null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * 다이얼로그가 존재하는지 체크하는 메서드
     */
    protected boolean isShowingProgressDialog() {
        // Returns false when no dialog exists or when the last one is no longer showing.
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                return mProgressDialog.isShowing();
            }
        }
        return false;
    }



}
