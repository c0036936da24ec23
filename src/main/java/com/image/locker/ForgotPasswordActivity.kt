/*
 * Screen that asks a server to email the user's stored PIN to their saved address. Setup loads
 * user data if needed, sets the toolbar and background, and wires two clicks: one opens the email
 * setup screen, the other builds a GET query from the encoded email and stored pin and runs
 * PINSendingTask. The task shows a blocking progress dialog, reads the whole response body off the
 * main thread, then compares it with "SUCCESS" to pick the message passed to showError.
 * ErrorDialog builds an alert from a message and a weakly held activity.
 */
package com.image.locker

import android.annotation.SuppressLint
import android.app.Dialog
import android.app.DialogFragment
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.Html
import android.view.MenuItem
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.image.locker.databinding.ActivityForgotPasswordBinding
import java.io.BufferedReader
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class ForgotPasswordActivity : BaseActivity() {

    lateinit var mApplication: ILApplication
    lateinit var mBinding: ActivityForgotPasswordBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mBinding = ActivityForgotPasswordBinding.inflate(layoutInflater)
        setContentView(mBinding.root)

        init()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow just finishes this screen; the item still goes on to the superclass.
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    fun init() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        mApplication = application as ILApplication
        // Loaded only when absent, because onResume and sendPin dereference mUserData with !! and
        // would throw if it stayed null.
        if (mApplication.mUserData == null) mApplication.loadUserData()

        // The background image is skipped when memory is flagged as low.
        if (!Utils.LOW_ON_MEMORY)
            findViewById<ImageView>(R.id.bg).setImageDrawable(mApplication.bg)

        // The <u> tags render the text underlined so it reads as a link.
        mBinding.invalidEmail.text = Html.fromHtml(
            "<u>" + getString(R.string.invalid_email) + "</u>"
        )
        mBinding.invalidEmail.setOnClickListener { startEmailSetup() }
        mBinding.sendPin.setOnClickListener { sendPin() }
    }

    fun startEmailSetup() {
        val intent = Intent(this, EmailSetUpActivity::class.java)
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()
        // Built in onResume rather than init so that an address changed in EmailSetUpActivity
        // shows on return; the email fills the first placeholder, in bold after two line breaks.
        val msg = String.format(
            getString(R.string.alert_send_pin),
            "<br/><br/><b>" + mApplication.mUserData!!.email + "</b>"
        )
        mBinding.emailMessage.text = Html.fromHtml(msg)
    }

    private fun sendPin() {
        val to: String = mApplication.mUserData!!.email.trim()
        val key: String? = mApplication.mUserData!!.pin

        val queryUrl = String.format(
            "https://www.pinmailer.example/webserver/pl_pinmailer.php?command=forgotPassword&email=%s&key=%s",
            URLEncoder.encode(to, "UTF-8"), key
        )

        // A fresh task per click, since an AsyncTask instance can execute only once.
        PINSendingTask().execute(queryUrl)
    }

    class ErrorDialog : DialogFragment() {
        var mMessage: String? = null
        /**
         * Held weakly so the fragment does not keep the activity alive; it must be set before the
         * dialog is created or the !! throws.
         */
        var mActivity: WeakReference<ForgotPasswordActivity>? = null

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val activity = mActivity!!.get()
            if (activity != null) {
                val builder = MaterialAlertDialogBuilder(activity)
                builder.setMessage(mMessage)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, null)
                return builder.create()
            }
            // If the activity is already gone, the default dialog is returned.
            return super.onCreateDialog(savedInstanceState)
        }
    }

    @SuppressLint("StaticFieldLeak")
    inner class PINSendingTask : AsyncTask<String, Void, String>() {

        override fun onPreExecute() {
            mProgressDialog = ProgressDialog(this@ForgotPasswordActivity)
            // Not cancelable, so the user waits for the request to end.
            mProgressDialog?.setCancelable(false)
            mProgressDialog?.setMessage(getString(R.string.please_wait))
            mProgressDialog?.show()
            super.onPreExecute()
        }

        @SuppressLint("WrongThread")
        override fun doInBackground(vararg params: String): String {
            var message = ""
            var requestConn: HttpURLConnection? = null
            try {
                val requestUrl = URL(params[0])
                requestConn = requestUrl.openConnection() as HttpURLConnection
                // Any exception, timeout or non-200 status leaves message empty, which
                // onPostExecute treats as failure.
                requestConn.readTimeout = 15 * 1000 //milliseconds
                requestConn.connectTimeout = 15 * 1000
                requestConn.requestMethod = "GET"
                requestConn.doInput = true
                requestConn.doOutput = true

                if (HttpURLConnection.HTTP_OK == requestConn.responseCode) {
                    val bufferedReader =
                        BufferedReader(InputStreamReader(requestConn.inputStream))
                    do {
                        // readLine drops line terminators, so a body of "SUCCESS\n" becomes
                        // "SUCCESS" and still matches the exact comparison.
                        val line = bufferedReader.readLine() ?: break
                        message += line
                    } while (true)
                    bufferedReader.close()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Runs on every path, including after exceptions.
                requestConn?.disconnect()
            }
            return message
        }

        override fun onPostExecute(result: String) {
            mProgressDialog?.dismiss()
            //parse message returned and propagage alert dialog
            if ("SUCCESS" == result) {
                showError(
                    String.format(
                        getString(R.string.send_pin_success),
                        mApplication.mUserData!!.email
                    ),
                    DialogInterface.OnClickListener { _: DialogInterface?, _: Int -> finish() })
            } else {
                Utils.clog("fail message : $result")
                showError(getString(R.string.send_pin_failed), null)
            }
            super.onPostExecute(result)
        }
    }
}
