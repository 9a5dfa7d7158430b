/*
 * Fetches the device's public IP address over HTTP from one of two web services and keeps the last
 * good value. doGetPublicIP is the entry point: it tries the plain-text engine, doGetPublicIP1,
 * and falls back to the JSON engine, doGetPublicIP3. Per-engine failure counters, kept across
 * calls, decide when the first engine is skipped or tried again. Each engine writes mstrPublicIP
 * only after its text passes SQZCommonApis.isIPAddress, so getPublicIPValue returns the last
 * successful result. Every call blocks on network I/O.
 */
package com.torratec.publicipmonitor;

import android.content.Context;

import com.torratec.publicipmonitor.libs.SQZCommonApis;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SQZ GetPublicIP library
 * Gets the device's current public IP address from web services.
 * 
 * WARNING:
 * Requires the following permission:
 *
 *		android.permission.INTERNET
 *
 * Usage:
 * 		
 * 		SQZGetPublicIP sqzGetPublicIP = new SQZGetPublicIP(this);
 * 		boolean blnReturn = sqzGetPublicIP.doGetPublicIP();
 * 		String strPublicIP = sqzGetPublicIP.getPublicIPValue();
 */
public class SQZGetPublicIP {

    private String testip1 = "1.1.1.1";
    private String testip3 = "1.1.1.3";
    private int icount = 0;

    private Context mParent = null;

    /**
     * Last address that passed validation; it starts empty and a failed lookup leaves it
     * unchanged.
     */
    private  String  mstrPublicIP = null;
    /**
     * Failure counts for each engine; they persist across calls and only doGetPublicIP changes or
     * resets them.
     */
    private  int  		  miEngine1ErrorTimes = 0;
    private  int 		  miEngine3ErrorTimes = 0;
    private  int  		  miResult = 255;

    /**
     * 构造函数
     * @param parent 调用本类的上下文
     */
    public  SQZGetPublicIP(Context parent)
    {
        mParent = parent;
        miEngine1ErrorTimes = 0;
        miEngine3ErrorTimes = 0;
        miResult = 255;

        mstrPublicIP = "";
    }

    /**
     * 获取运行后返回代码
     * @return 返回代码
     */
    public  int getResult()
    {
        return miResult;
    }


    public  String getPublicIPValue() {
        return mstrPublicIP;
    }

    /**
     * 获取设备当前公网IP
     * 引擎1:http://bot.whatismyipaddress.com/ 直接返回IP地址,无其他信息
     * @return boolean true是成功,false是失败
     */
    public boolean doGetPublicIP1() {
        String strGetHtmlTextX = "";
        URL url = null;
        HttpURLConnection httpUrlConnection = null;
        int responseCode = 0;

        try {
            url = new URL("http://bot.whatismyipaddress.com/");
        } catch (Exception e) {
            return false;
        }

        try {
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            // Ten seconds are allowed to connect but only two seconds between reads, so a slow
            // response makes the lookup fail.
            httpUrlConnection.setConnectTimeout(10000);
            httpUrlConnection.setReadTimeout(2000);
            httpUrlConnection.connect();
        } catch (Exception e) {
            return false;
        }

        try {
            responseCode = httpUrlConnection.getResponseCode();
        } catch (Exception e) {
            httpUrlConnection.disconnect();
            return false;
        }

        // Only 2xx status codes go on to the body; any other code closes the connection and
        // reports failure.
        if (responseCode >= 200 && responseCode < 300) {
        } else {
            try {
                httpUrlConnection.disconnect();
            } catch (Exception e) {
            }
            return false;
        }

        BufferedReader in;
        try {
            in = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream(), "utf-8"));
            String line = in.readLine();
            while (line != null) {
                strGetHtmlTextX += line;
                line = in.readLine();
            }
        } catch (Exception e) {
            httpUrlConnection.disconnect();
            return false;
        }

        try {
            in.close();
            httpUrlConnection.disconnect();
        } catch (Exception e) {
        }

		//检查返回的内容是否是IP字符串
        if (SQZCommonApis.isIPAddress(strGetHtmlTextX)) {
            mstrPublicIP = strGetHtmlTextX;
            return true;
        } else {
            return false;
        }
    }


    /**
     * 获取设备当前公网IP
     * http://ipinfo.io/json 返回Json格式字符串
     * @return boolean true是成功,false是失败
     */
    public boolean doGetPublicIP3() {
        String strGetHtmlTextX = "";

        HttpURLConnection httpUrlConnection = null;
        int responseCode = 0;
        String strPublicIP = "";

        try {
            URL url = new URL("http://ipinfo.io/json");
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setConnectTimeout(10000);
            httpUrlConnection.setReadTimeout(2000);
            httpUrlConnection.connect();
            responseCode = httpUrlConnection.getResponseCode();
        } catch (Exception e) {
            if (httpUrlConnection != null) httpUrlConnection.disconnect();
            return false;
        }

        if (responseCode >= 200 && responseCode < 300) {
        } else {
            try {
                httpUrlConnection.disconnect();
            } catch (Exception e) {
            }
            return false;
        }

        BufferedReader in;
        try {
            in = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream(), "utf-8"));
            String line = in.readLine();
            while (line != null) {
                strGetHtmlTextX += line;
                line = in.readLine();
            }
        } catch (Exception e) {
            httpUrlConnection.disconnect();
            return false;
        }

        try {
            in.close();
            httpUrlConnection.disconnect();
        } catch (Exception e) {
        }

        //取Json中第一个"ip"字段的值
        Pattern p = Pattern.compile("\\\"ip\": \"(.*?)\\\",");
        Matcher m = p.matcher(strGetHtmlTextX);
        if (m.find()) {
            strPublicIP = m.group(1);
        }

        if (SQZCommonApis.isIPAddress(strPublicIP)) {
            mstrPublicIP = strPublicIP;
            return true;
        } else {
            return false;
        }
    }


    /**
     * 获取设备当前公网IP
     * 1.http://bot.whatismyipaddress.com/ 直接返回Ip字符串
     * 3.http://ipinfo.io/json 返回Json格式字符串
     * 引擎3作备选的,引擎1失败时才会使用引擎3
     * @return boolean true是成功,false是失败
     */
    public boolean doGetPublicIP() {

        // The first engine runs while its failure count is 0 to 3, so after four failures only the
        // second engine runs.
        if (miEngine1ErrorTimes <= 3) {
            if (doGetPublicIP1() == true) {
                return true;
            } else {
                miEngine1ErrorTimes++;
            }
        }

        // Once the second engine has failed three times, both counters restart and the first
        // engine gets another turn. Trace with both engines failing: calls 1 to 3 leave the counts
        // at 3 and 3. Call 4 raises the first count to 4, this check then resets both to 0, and
        // the second engine's failure sets its count to 1.
        if (miEngine3ErrorTimes >= 3) {
            miEngine1ErrorTimes = 0;
            miEngine3ErrorTimes = 0;
        }

        // The fallback runs on each call where the first engine was skipped or failed.
        if (doGetPublicIP3() == true) {
            return true;
        } else {
            miEngine3ErrorTimes++;
        }

        return false;
    }

}
