/*
 * Per-message settings for SQZMail.startSend; the constructor sets each text field to empty and
 * creates an empty attachment list, so none of them is null.
 */
package com.torratec.publicipmonitor;

import java.util.ArrayList;

/**
 * SQZ MailClient library
 */
public class SQZMailSendOptions {
    /**
     * May hold several addresses with any separator; startSend takes each address-shaped piece of
     * text as a recipient.
     */
    String strSendTo;//收件人
    String strCC;//抄送人
    String strBCC;//密送人
    String strSubject;//主题
    String strContents;//内容
    ArrayList<String> arrayAttachments;//附件列表

    public SQZMailSendOptions()
    {
        strSendTo = "";
        strCC = "";
        strBCC = "";
        strSubject = "";
        strContents = "";
        arrayAttachments = new ArrayList<String>();
    }
}
