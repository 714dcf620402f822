/*
 * Static lookup tables that tie each page key to the fully qualified name of a fragment class, a
 * screen orientation and a true or false flag. One table is for portrait and one is for landscape.
 * Each row is a four-element String array in the order key, class name, orientation, flag. Both
 * tables list the same 37 keys against the same fragment classes, so either can resolve any key
 * the other can. Every value is text, so orientation and flag must be compared or parsed as
 * strings.
 */
package com.chinaums.mposplugin;

/**
 * Nothing here checks the rows: class names are plain strings, so a renamed or moved fragment
 * class is not caught when this file compiles, and a new page needs a row in both tables to keep
 * their key sets equal.
 */
public class PageTable {

     /**
      * Portrait table: 37 rows, 18 of them flagged true and 19 false. Column three reads PORTRAIT
      * on every row except page_electric_sign. That row reads LANDSCAPE, the same value it has in
      * the landscape table, so the two tables agree on that key's orientation.
      */
     public static final String[][] portraitPages = {
            {"page_get_device_info", "com.chinaums.mposplugin.activity.fragment.GetDeviceIdFragment", "PORTRAIT","false"},
            {"page_device_setting", "com.chinaums.mposplugin.activity.fragment.DeviceSettingFragment", "PORTRAIT","true"},
            {"page_order_confirm", "com.chinaums.mposplugin.activity.fragment.OrderConfirmFragment", "PORTRAIT","true"},
            {"page_book_order", "com.chinaums.mposplugin.activity.fragment.OrdinaryBookFragment", "PORTRAIT","false"},
            {"page_book_and_pay", "com.chinaums.mposplugin.activity.fragment.BookAndPayFragment", "PORTRAIT","false"},
            {"page_pre_auth", "com.chinaums.mposplugin.activity.fragment.PreAuthBookFragment", "PORTRAIT","false"},
            {"page_pre_auth_complete", "com.chinaums.mposplugin.activity.fragment.PreAuthCompleteBookFragment", "PORTRAIT","false"},
            {"page_swipe_card", "com.chinaums.mposplugin.activity.fragment.BoxSwipeFragment", "PORTRAIT","true"},
            {"page_electric_sign", "com.chinaums.mposplugin.activity.fragment.ElectricSignatureFragment", "LANDSCAPE","false"},
            {"page_electric_sign_msg", "com.chinaums.mposplugin.activity.fragment.ElectricSignatureMsgFragment", "PORTRAIT","true"},
            {"page_check_version_update", "com.chinaums.mposplugin.activity.fragment.CheckVersionUpdateFragment", "PORTRAIT","false"},
            {"page_electric_voucher", "com.chinaums.mposplugin.activity.fragment.ElectricVoucherFragment", "PORTRAIT","true"},
            {"page_query_order", "com.chinaums.mposplugin.activity.fragment.QueryOrderInfoFragment", "PORTRAIT","false"},
            {"page_print_bill", "com.chinaums.mposplugin.activity.fragment.PrintBillFragment", "PORTRAIT","true"},
            {"page_refund", "com.chinaums.mposplugin.activity.fragment.RefundBookFragment", "PORTRAIT","false"},
            {"page_resupply_voucher", "com.chinaums.mposplugin.activity.fragment.ResupplyVoucherFragment", "PORTRAIT","false"},
            {"page_mobile_pay", "com.chinaums.mposplugin.activity.fragment.MerchantAuthorizationCodeFragment", "PORTRAIT","false"},
            {"page_mobile_pay_cancel", "com.chinaums.mposplugin.activity.fragment.PosPayCancelFragment", "PORTRAIT","false"},
            {"page_mobile_pay_revocation", "com.chinaums.mposplugin.activity.fragment.PosCodeRevocationFragment", "PORTRAIT","false"},
            {"page_mobile_pay_revocation_order_confirm", "com.chinaums.mposplugin.activity.fragment.PosCodeRevocationOrderConfirmFragment", "PORTRAIT","true"},
            {"page_mobile_pay_revocation_input_code", "com.chinaums.mposplugin.activity.fragment.PosCodeRevocationInputCodeFragment", "PORTRAIT","false"},
            {"page_query_balance", "com.chinaums.mposplugin.activity.fragment.QueryBalanceBookFragment", "PORTRAIT","false"},
            {"page_posmpay_result", "com.chinaums.mposplugin.activity.fragment.PosMPayResultFragment", "PORTRAIT","true"},
            {"page_authentication", "com.chinaums.mposplugin.activity.fragment.VerifyElementsInputFragment", "PORTRAIT","true"},
            {"page_query_print", "com.chinaums.mposplugin.activity.fragment.QueryAndPrintFragment", "PORTRAIT","false"},
            {"page_query_print_info", "com.chinaums.mposplugin.activity.fragment.TransactionInfoFragment", "PORTRAIT","true"},
            {"page_withdraw_order", "com.chinaums.mposplugin.activity.fragment.WithdrawOrderFragment", "PORTRAIT","true"},
            {"page_withdraw_money_list", "com.chinaums.mposplugin.activity.fragment.MoneyIdListFragment", "PORTRAIT","true"},
            {"page_withdraw_confirm", "com.chinaums.mposplugin.activity.fragment.MOrderConfirmFragment", "PORTRAIT","true"},
            {"page_withdraw_payment", "com.chinaums.mposplugin.activity.fragment.ChoosePaymentFragment", "PORTRAIT","true"},
            {"page_foreign_card_book_order", "com.chinaums.mposplugin.activity.fragment.ForeignCardBookOrderFragment", "PORTRAIT","false"},
            {"page_pos_pay_refund_book_order", "com.chinaums.mposplugin.activity.fragment.PosPayRefundFragment", "PORTRAIT","false"},
            {"page_pos_pay_refund_order_confirm", "com.chinaums.mposplugin.activity.fragment.PosRefundOrderConfirmFragment", "PORTRAIT","true"},
            {"page_refund_code_input", "com.chinaums.mposplugin.activity.fragment.PosPayRefundInputCodeFragment", "PORTRAIT","false"},
            {"page_qr_code_present", "com.chinaums.mposplugin.activity.fragment.QrCodePresentFragment", "PORTRAIT","true"},
            {"page_query_order_detial", "com.chinaums.mposplugin.activity.fragment.QueryOrderDetialFragment", "PORTRAIT","true"},
            {"page_query_order_detial_info", "com.chinaums.mposplugin.activity.fragment.QueryOrderDetialInfoFragment", "PORTRAIT","true"}
     };


    /**
     * Landscape table: the same keys and classes, with LANDSCAPE on every row. It is not a
     * row-by-row copy of the portrait table. Rows 18 and 19 are swapped, with
     * page_mobile_pay_revocation before page_mobile_pay_cancel, so pairing the tables by index
     * mismatches those two. The flag also differs on four keys: page_mobile_pay,
     * page_mobile_pay_revocation, page_mobile_pay_revocation_input_code and
     * page_refund_code_input. They are true here and false in portrait, giving 22 true rows here
     * against 18.
     */
    public static final String[][] landscapePages = {
            {"page_get_device_info", "com.chinaums.mposplugin.activity.fragment.GetDeviceIdFragment", "LANDSCAPE","false"},
            {"page_device_setting", "com.chinaums.mposplugin.activity.fragment.DeviceSettingFragment", "LANDSCAPE","true"},
            {"page_order_confirm", "com.chinaums.mposplugin.activity.fragment.OrderConfirmFragment", "LANDSCAPE","true"},
            {"page_book_order", "com.chinaums.mposplugin.activity.fragment.OrdinaryBookFragment", "LANDSCAPE","false"},
            {"page_book_and_pay", "com.chinaums.mposplugin.activity.fragment.BookAndPayFragment", "LANDSCAPE","false"},
            {"page_pre_auth", "com.chinaums.mposplugin.activity.fragment.PreAuthBookFragment", "LANDSCAPE","false"},
            {"page_pre_auth_complete", "com.chinaums.mposplugin.activity.fragment.PreAuthCompleteBookFragment", "LANDSCAPE","false"},
            {"page_swipe_card", "com.chinaums.mposplugin.activity.fragment.BoxSwipeFragment", "LANDSCAPE","true"},
            {"page_electric_sign", "com.chinaums.mposplugin.activity.fragment.ElectricSignatureFragment", "LANDSCAPE","false"},
            {"page_electric_sign_msg", "com.chinaums.mposplugin.activity.fragment.ElectricSignatureMsgFragment", "LANDSCAPE","true"},
            {"page_check_version_update", "com.chinaums.mposplugin.activity.fragment.CheckVersionUpdateFragment", "LANDSCAPE","false"},
            {"page_electric_voucher", "com.chinaums.mposplugin.activity.fragment.ElectricVoucherFragment", "LANDSCAPE","true"},
            {"page_query_order", "com.chinaums.mposplugin.activity.fragment.QueryOrderInfoFragment", "LANDSCAPE","false"},
            {"page_print_bill", "com.chinaums.mposplugin.activity.fragment.PrintBillFragment", "LANDSCAPE","true"},
            {"page_refund", "com.chinaums.mposplugin.activity.fragment.RefundBookFragment", "LANDSCAPE","false"},
            {"page_resupply_voucher", "com.chinaums.mposplugin.activity.fragment.ResupplyVoucherFragment", "LANDSCAPE","false"},
            {"page_mobile_pay", "com.chinaums.mposplugin.activity.fragment.MerchantAuthorizationCodeFragment", "LANDSCAPE","true"},
            {"page_mobile_pay_revocation", "com.chinaums.mposplugin.activity.fragment.PosCodeRevocationFragment", "LANDSCAPE","true"},
            {"page_mobile_pay_cancel", "com.chinaums.mposplugin.activity.fragment.PosPayCancelFragment", "LANDSCAPE","false"},
            {"page_mobile_pay_revocation_order_confirm", "com.chinaums.mposplugin.activity.fragment.PosCodeRevocationOrderConfirmFragment", "LANDSCAPE","true"},
            {"page_mobile_pay_revocation_input_code", "com.chinaums.mposplugin.activity.fragment.PosCodeRevocationInputCodeFragment", "LANDSCAPE","true"},
            {"page_query_balance", "com.chinaums.mposplugin.activity.fragment.QueryBalanceBookFragment", "LANDSCAPE","false"},
            {"page_posmpay_result", "com.chinaums.mposplugin.activity.fragment.PosMPayResultFragment", "LANDSCAPE","true"},
            {"page_authentication", "com.chinaums.mposplugin.activity.fragment.VerifyElementsInputFragment", "LANDSCAPE","true"},
            {"page_query_print", "com.chinaums.mposplugin.activity.fragment.QueryAndPrintFragment", "LANDSCAPE","false"},
            {"page_query_print_info", "com.chinaums.mposplugin.activity.fragment.TransactionInfoFragment", "LANDSCAPE","true"},
            {"page_withdraw_order", "com.chinaums.mposplugin.activity.fragment.WithdrawOrderFragment", "LANDSCAPE","true"},
            {"page_withdraw_money_list", "com.chinaums.mposplugin.activity.fragment.MoneyIdListFragment", "LANDSCAPE","true"},
            {"page_withdraw_confirm", "com.chinaums.mposplugin.activity.fragment.MOrderConfirmFragment", "LANDSCAPE","true"},
            {"page_withdraw_payment", "com.chinaums.mposplugin.activity.fragment.ChoosePaymentFragment", "LANDSCAPE","true"},
            {"page_foreign_card_book_order", "com.chinaums.mposplugin.activity.fragment.ForeignCardBookOrderFragment", "LANDSCAPE","false"},
            {"page_pos_pay_refund_book_order", "com.chinaums.mposplugin.activity.fragment.PosPayRefundFragment", "LANDSCAPE","false"},
            {"page_pos_pay_refund_order_confirm", "com.chinaums.mposplugin.activity.fragment.PosRefundOrderConfirmFragment", "LANDSCAPE","true"},
            {"page_refund_code_input", "com.chinaums.mposplugin.activity.fragment.PosPayRefundInputCodeFragment", "LANDSCAPE","true"},
            {"page_qr_code_present", "com.chinaums.mposplugin.activity.fragment.QrCodePresentFragment", "LANDSCAPE","true"},
            {"page_query_order_detial", "com.chinaums.mposplugin.activity.fragment.QueryOrderDetialFragment", "LANDSCAPE","true"},
            {"page_query_order_detial_info", "com.chinaums.mposplugin.activity.fragment.QueryOrderDetialInfoFragment", "LANDSCAPE","true"}
    };

}
