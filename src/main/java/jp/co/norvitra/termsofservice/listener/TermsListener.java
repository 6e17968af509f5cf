/*
 * A single callback, made when the user agrees to the terms.
 */
package jp.co.norvitra.termsofservice.listener;

/**
 * 利用規約の同意の通知
 */
public interface TermsListener {
    void onAgreeToTerms();
}
