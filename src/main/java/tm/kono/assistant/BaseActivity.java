package tm.kono.assistant;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import java.text.DecimalFormat;

import tm.kono.assistant.util.Log;

/**
 * Base Activity
 *
 */
public class BaseActivity extends Activity {

    /**
     * At most one dialog is tracked. Each show call replaces this reference without dismissing the
     * previous dialog.
     */
    private ProgressDialog mProgressDialog;

    protected long curMills = 0L;
    protected DecimalFormat mFormat = new DecimalFormat("#.####");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This Activity calls super.onCreate first. The feature request must still come before any
        // setContentView, which subclasses call only after super.onCreate returns.
        super.onCreate(savedInstanceState);

        // Activity 에서 Title Bar가 뜨지 않도록 한다.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * 다이얼로그를 생성하는 메서드
     */
    protected void showProgressDialog() {
        if (!isShowingProgressDialog()) {
            showProgressDialog("");
        }
    }

    /**
     * Progress Loading Dialog 의 cancelable을 설정하는 Method
     * @param isCancelable  cancelable 값
     */
    protected void setCancelableProgressLoadingDialog(boolean isCancelable) {
        // Precondition: a show method must have created the dialog first, or this throws
        // NullPointerException.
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
        // This overload is unguarded; the wrappers check isShowingProgressDialog first. The
        // context must be an Activity context for show() to get a window.
        mProgressDialog = new ProgressDialog(context, R.style.NewDialog);
        mProgressDialog.setCanceledOnTouchOutside(false);
        // The dialog cannot be cancelled with the back key or by touching outside it. Only
        // dismissProgressDialog closes it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    /**
     * 다이얼로그를 생성하는 메서드
     */
    protected void showProgressDialog(String message) {
        mProgressDialog = new ProgressDialog(BaseActivity.this, R.style.NewDialog);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(message);

        // show() can throw, for example WindowManager.BadTokenException when the Activity window
        // is already gone. The error is only printed, so the caller carries on without a visible
        // dialog.
        try {
            mProgressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 다이얼로그가 존재하면, 종료시키는 메서드
     */
    protected void dismissProgressDialog() {
        // Does nothing when no dialog was created or it is already dismissed.
        if (mProgressDialog!=null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * 다이얼로그가 존재하는지 체크하는 메서드
     */
    protected boolean isShowingProgressDialog() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                return mProgressDialog.isShowing();
            }
        }
        return false;
    }

    /**
     * 메세지를 Toast 로 표시하는 Method
     * @param contentMsg  표시할 내용
     */
    protected void showToast(Object contentMsg) {
        // Concatenating with "" turns any object, including null, into text ("null" for null).
        Toast.makeText(BaseActivity.this, contentMsg + "", Toast.LENGTH_SHORT).show();
    }

    /**
     * MillSecond 로 구성된 값을 Second(초) 단위로 변경하는 메서드
     * @param millSeconds   변경할 시간 (MS)
     * @return  변경 결과
     */
    protected String convertMillsToSec(long millSeconds) {
        // Float division, with up to four decimals and no trailing zeros: 1234 ms gives "1.234",
        // and 2000 ms gives "2".
        return mFormat.format(millSeconds / 1000f);
    }

    protected void startProcessTime() {
        curMills = System.currentTimeMillis();
        Log.e("ProcessTime", "-----------------------------------------------");
    }

    /**
     * If startProcessTime was never called, curMills is 0 and the printed value is the whole epoch
     * time.
     */
    protected void printProcessTime(String msg) {
        if(msg == null) {
            msg = "";
        }
        long elapsedMills = System.currentTimeMillis() - curMills;
        Log.e("ProcessTime", msg + ", 걸린시간(초) : " + convertMillsToSec(elapsedMills));

        // Restarts the timer, so consecutive calls each report the interval since the previous
        // call.
        startProcessTime();
    }
}
