/*
 * Builds archive ticket data for finance bills as lists of JSON objects keyed by bill id, through
 * the GetBizBillInfoImpl hook getBizBillTicketList. Receipt-linked bill types arrive as a type key
 * plus a page id and go to findArchiveByReceipt. That method finds each bill's transaction details
 * and bank check flags, loads candidate electronic receipts in one query and matches them bill by
 * bill. getJsonReturnData then builds one object per matched receipt, and getPdfUrl supplies the
 * download link. Bank statements go to findArchiveByStatement, which maps each statement and its
 * detail rows straight to JSON.
 */
package kd.tmc.bei.business.opservice.elec;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.aef.GetBizBillInfoImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.matchtpl.MatcherTpl;
import kd.bos.print.matchtpl.ViewType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.business.helper.CasBotpHelper;
import kd.tmc.bei.business.ocr.invoke.ScanSystemFactory;
import kd.tmc.bei.common.enums.SourceBillTypeEnum;
import kd.tmc.bei.common.helper.ReceiptPrintHelper;
import kd.tmc.bei.common.resource.BeiBizResource;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Keeps no state between calls; each request builds its own maps and lists from the queries it
 * runs.
 */
public class ElecBillArchiveService extends GetBizBillInfoImpl {

    private static final Log logger = LogFactory.getLog(ElecBillArchiveService.class);


    //可联查电子回单的单据类型
    private  static final String[] elcReceipts={
            "cas_paybill", "cas_recbill", "cas_agentpaybill",
            "fca_transupbill","fca_transdownbill","cas_transferapply","cas_bankjournal"};


    /**
     * Chooses a route from the billType string. A key of the form type_pageId=page whose type is
     * in elcReceipts goes to receipt lookup, e.g. "cas_paybill_pageId=p1" splits into
     * "cas_paybill" and "p1". The exact key "bei_elecstatement" goes to statement lookup. An empty
     * type, a null or empty id set, or any other key returns null, and cas_transferapply also
     * returns null before any query runs.
     */
    @Override
    public Map<Long, List<JSONObject>> getBizBillTicketList(String billType, Set<Long> billIds) {


        if(StringUtils.isEmpty(billType) || billIds==null || billIds.isEmpty())
            return null;

        List<String> elcReceiptsList = Arrays.asList(elcReceipts);

        Map<Long, List<JSONObject>> result=null;

        String[] split=billType.split("_pageId=");
        // split.length > 1 only when the _pageId= marker is present; a bare "cas_paybill" falls
        // through to the statement check and ends with null.
        if(split.length>1&&elcReceiptsList.contains(split[0])){
            //如果包含则找到了传过来的字符并且是电子回单可以查让的单据
            if("cas_transferapply".equals(split[0])){
                //若是划拨申请单，直接返回空
                return result;
            }
            result= findArchiveByReceipt(split[0],split[1],billIds);
        }else if(StringUtils.equals(billType,"bei_elecstatement")){
            // 根据对账单查询电子回单
            result = findArchiveByStatement(billType,billIds);
        }

        return result;
    }

    /**
     * Loads full statement entities by id and turns each one into a single JSON object, so each id
     * maps to a one-element list. Dates become yyyy-MM-dd strings, amounts become plain decimal
     * strings, and a missing reference, date or amount becomes an empty string.
     */
    public Map<Long, List<JSONObject>> findArchiveByStatement(String billType, Set<Long> ids){
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billType);
        DynamicObject[] bills = BusinessDataServiceHelper.load(ids.toArray(), dataEntityType);

        // Only statements the load actually returns get a key, so an id that matches nothing is
        // absent from the map.
        Map<Long, List<JSONObject>> returnData=new HashMap<>(bills.length);
        for (DynamicObject bill : bills) {

            List<JSONObject> ticekBills = new ArrayList<>(10);
            JSONObject ticketBill = new JSONObject();

            // 1、seqNo：业务数据主键
            ticketBill.put("seqNo", ""+bill.getLong("id"));

            // 3、发卡行标识码
            ticketBill.put("IdentificationCodeOfIssuer", bill.getString("identificationissuer"));

            // 4、银行营业网点号
            ticketBill.put("NumberOfBankBranch", bill.getString("bankbranchnumber"));

            // 5、币种
            ticketBill.put("Currency", EmptyUtil.isEmpty(bill.getDynamicObject("currency")) ? "" : bill.getDynamicObject("currency").getString("number"));

            // 6、客户结算账号
            ticketBill.put("CustomerSettlementBankAccount", EmptyUtil.isEmpty(bill.getDynamicObject("accountbank")) ? "" : bill.getDynamicObject("accountbank").getString("bankaccountnumber"));

            // 7、客户账户名称
            ticketBill.put("NameOfCustomerAccount", bill.getString("accountbankname"));

            // 8、银行客户代码
            ticketBill.put("CodeOfBankCustomer", bill.getString("bankcustomercode"));

            // 9、银行对账单所属年份
            Date date = bill.getDate("period");
            // Year and month are split out of the single period date and written as two separate
            // string fields.
            int year = DateUtils.getYear(date);
            int month = DateUtils.getMonth(date);

            ticketBill.put("YearOfBankReconciliationStatement", year + "");

            // 10、银行对账单所属月份
            ticketBill.put("MonthOfBankReconciliationStatement", month + "");

            // 11、打印次数
            ticketBill.put("PrintTimes", bill.getLong("printcount"));

            // 12、打印日期
            ticketBill.put("PrintDate", EmptyUtil.isEmpty(bill.getDate("printdate")) ? "" : DateUtils.formatString(bill.getDate("printdate"),"yyyy-MM-dd"));

            // 13、截止对账周期末账户余额（金额）
            ticketBill.put("AccountBalanceAtTheEndOfReconciliationCycleAmount", EmptyUtil.isEmpty(bill.getBigDecimal("endacctamount")) ? "" : bill.getBigDecimal("endacctamount").toPlainString());

            // 14、截止对账周期末保留余额
            ticketBill.put("ReserveBalanceAtTheEndOfReconciliationCycle", EmptyUtil.isEmpty(bill.getBigDecimal("endretainamount")) ? "" : bill.getBigDecimal("endretainamount").toPlainString());

            // 15、截止对账周期期末冻结余额
            ticketBill.put("FrozenBalanceAtTheEndOfReconciliationCycle", EmptyUtil.isEmpty(bill.getBigDecimal("endfreezeamount")) ? "" : bill.getBigDecimal("endfreezeamount").toPlainString());

            // 16、截止对账周期期末可透支余额
            ticketBill.put("OverdraftBalanceAtEndOfReconciliationCycle", EmptyUtil.isEmpty(bill.getBigDecimal("endoverdraftamount")) ? "" : bill.getBigDecimal("endoverdraftamount").toPlainString());

            // 17、截止对账周期末可用余额
            ticketBill.put("AvailableBalanceAtTheEndOfReconciliationCycleAmount", EmptyUtil.isEmpty(bill.getBigDecimal("endavailableamount")) ? "" : bill.getBigDecimal("endavailableamount").toPlainString());

            // Each detail row becomes one object in the InformationOfReconcileDetailsTuple array,
            // in entry order.
            DynamicObjectCollection checkDetails = bill.getDynamicObjectCollection("entryentity");

            JSONArray entryEntityJson=new JSONArray();
            for(DynamicObject checkDetail:checkDetails){

                JSONObject checkDetail1=new JSONObject();

                // 18、记账日期
                checkDetail1.put("DateOfBookkeeping",EmptyUtil.isEmpty(checkDetail.getDate("e_bookdate")) ? "" :
                        DateUtils.formatString(checkDetail.getDate("e_bookdate"),"yyyy-MM-dd"));

                // 19、业务产品类型
                checkDetail1.put("TypesOfBusinessProducts",checkDetail.getString("e_bizproduct"));

                // 20、原始凭证类型
                checkDetail1.put("TypeOfSourceDocument",checkDetail.getString("e_sourcedocument"));

                // 21、原始凭证号
                checkDetail1.put("NumberOfSourceDocument",checkDetail.getString("e_sourcedocumentno"));

                // 22、银行回单上的摘要
                checkDetail1.put("NotesOfBankElectronicReceipt",checkDetail.getString("e_remark"));

                // 23、交易金额
                BigDecimal debitAmount = checkDetail.getBigDecimal("e_debitamount");
                BigDecimal creditAmount = checkDetail.getBigDecimal("e_creditamount");
                // A row holds its amount on one side. When both sides are set, a zero debit means
                // the credit carries it: debit 0 and credit 150.00 gives "150.00", while debit 80
                // and credit 0 gives "80". When only one side is null, the other side is used.
                if (debitAmount != null && creditAmount != null) {
                    checkDetail1.put("TransactionAmount", debitAmount.compareTo(BigDecimal.ZERO) == 0 ? creditAmount.toPlainString() : debitAmount.toPlainString());
                } else {
                    checkDetail1.put("TransactionAmount", debitAmount == null ? creditAmount.toPlainString() : debitAmount.toPlainString());
                }

                // 24、借贷标识
                checkDetail1.put("IdentificationOfCreditOrDebit",checkDetail.get("e_creditmark"));

                // 25、借贷方向（状态）
                checkDetail1.put("DebitOrCreditOfBalance",checkDetail.getString("e_balancedirection"));

                // 26、余额
                checkDetail1.put("AccountBalance",EmptyUtil.isEmpty(checkDetail.getBigDecimal("e_acctamount")) ? "" : checkDetail.getBigDecimal("e_acctamount").toPlainString());

                // 27、交易代码
                checkDetail1.put("TransactionCode",checkDetail.getString("e_transactioncode"));

                // 28、对方账号
                checkDetail1.put("AccountOfCounterparty",checkDetail.getString("e_oppositeacct"));

                // 29、对方户名
                checkDetail1.put("NameOfCounterparty",checkDetail.getString("e_oppositeacctname"));

                // 30、对方开户行
                checkDetail1.put("DepositoryBankOfCounterparty",checkDetail.getString("e_oppositebank"));

                // 31、记账人
                checkDetail1.put("Bookkeeper",checkDetail.getString("e_bookkeeper"));

                // 32、记账时间
                Date bookTime = checkDetail.getDate("e_booktime");
                // Only the time of day is kept, with hyphens as separators, e.g. 09:30:15 is
                // written as "09-30-15".
                checkDetail1.put("TimeOfBookkeeping", EmptyUtil.isEmpty(bookTime) ? "" : DateUtils.formatString(bookTime, "HH-mm-ss"));

                // 33、记账分录排序号
                checkDetail1.put("JournalAccountOfBookkeeping",checkDetail.getString("e_bookjournal"));

                // 34、其他会计信息
                checkDetail1.put("OtherAccountingInformation",checkDetail.getString("e_otherbookinfo"));

                // 35、银行电子回单编号
                checkDetail1.put("NumberOfBankElectronicReceipt",checkDetail.getString("e_elecreceiptno"));

                // 36、业务序号（sn）
                checkDetail1.put("BusinessSerialNumber",checkDetail.getString("e_businessserialnumber"));

                entryEntityJson.add(checkDetail1);
            }

            // 37、对账明细信息（list）
            ticketBill.put("InformationOfReconcileDetailsTuple",entryEntityJson);

            // 文件查询服务组合
            String collect = bill.getDynamicObjectCollection("urlentry").stream().map(s -> s.getString("e_fileservicepath")).collect(Collectors.joining(";"));
            // The file service paths of all url entry rows are joined with semicolons, e.g. two
            // rows give "p1;p2" and no rows give an empty string.
            ticketBill.put("url", collect);

            ticekBills.add(ticketBill);

            // The key is the statement id, the same value written as seqNo above.
            returnData.put(bill.getLong("id"),ticekBills);
        }

        return returnData;
    }

    /**
     * Matches electronic receipts to fund bills in two stages. The first loop gets each bill's
     * linked transaction details through CasBotpHelper; bills with no details contribute their
     * bank check flags instead. One load then fetches every receipt that matches a detail's
     * receipt number or one of those flags. For each bill, receipts are filtered by its own detail
     * receipt numbers, falling back to its flags when that finds nothing. Bills with no matched
     * receipt get no key in the result.
     */
    public Map<Long, List<JSONObject>> findArchiveByReceipt(String billType,String pageId,Set<Long>ids) {

        logger.info("findArchiveByReceipt 开始联查电子回单 " + billType + ids);

        // For a transfer application, getFundBills returns the linked pay bills, so the ids used
        // from here on are pay bill ids.
        DynamicObjectCollection bills = getFundBills(billType,ids);

        Map<Long, List<JSONObject>> returnData=new HashMap<>(bills.size());

        List<DynamicObject> billsListBankCheck = new ArrayList<>(10);

        Set<Long> detailIds = new HashSet<>(10);
        Map<Long, Set<Long>> detailMap = new HashMap<>(16);
        // detailMap gets an entry for every bill, even an empty set, so the per-bill loop below
        // can read it directly. Only bills without details add flags to the shared receipt query.
        for (DynamicObject bill : bills) {
            //获取单据对应的交易明细
            Set<Long> idsSet = CasBotpHelper.getBotpRtansDetails(bill.getLong("id"), billType);
            detailMap.put(bill.getLong("id"), idsSet);
            if (!idsSet.isEmpty()) {
                detailIds.addAll(idsSet);
            } else {
                billsListBankCheck.add(bill);
            }
        }
        logger.info("findArchiveByReceipt detailIds: " + detailIds + " billId: " + bills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toList()));

        // One query covers the details of all bills. Blank receipt numbers are removed before they
        // are used as a receipt filter.
        DynamicObjectCollection details = QueryServiceHelper.query("bei_transdetail", "id,company,accountbank,currency,matchreceiptentry.e_receiptno receiptno", new QFilter[]{new QFilter("id", "in", detailIds)});
        List<String> receiptNos = details.stream().map(detail -> detail.getString("receiptno")).collect(Collectors.toList());
        receiptNos = receiptNos.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());

        List<String> bankCheckFlags0 = billsListBankCheck.stream().filter(bill -> EmptyUtil.isNoEmpty(bill.getString("bankcheckflag"))).map(bill -> bill.getString("bankcheckflag")).collect(Collectors.toList());
        List<String> bankCheckFlags = new ArrayList<>(bankCheckFlags0.size());
        // A flag value can hold several comma-separated flags, e.g. "F1,F2" becomes F1 and F2.
        // Blank pieces are removed right after this loop.
        for (String str : bankCheckFlags0) {
            if (str.contains(",")) {
                String[] split = str.split(",");
                Collections.addAll(bankCheckFlags, split);
            } else
                bankCheckFlags.add(str);
        }
        bankCheckFlags = bankCheckFlags.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());


        // One load serves every bill. A receipt qualifies when any of its match rows carries one
        // of the collected flags, or when its receipt number is among the detail receipt numbers.
        // Matching per bill below only filters this array in memory.
        DynamicObject[] receipts = BusinessDataServiceHelper.load(
                "bei_elecreceipt",
                "id,bank,fileflag,filepath,biztype,bankcheckflag,receiptno,fileserverurl,tcpurl,uploadfilename,username,password,validcode,matchdetailentry,matchdetailentry." +
                        "e_transdetailid,matchdetailentry.e_bankcheckflag,amount,currency",
                new QFilter[]
                        {
                                new QFilter("matchdetailentry.e_bankcheckflag", "in", bankCheckFlags)//银行对账标识
                                        .or(new QFilter("receiptno", "in", receiptNos))
                        }
        );

        for (DynamicObject bill : bills) {
            String bankCheckFlag = bill.getString("bankcheckflag");
            //空指针
            if (bankCheckFlag == null)
                bankCheckFlag = "";

            // Splitting an empty string yields one empty element, so the first element is checked
            // before adding. An empty flag gives no flags, while "F1,F2" gives two.
            List<String> splitBankCheckFlag = new ArrayList<>(5);
            String[] split = bankCheckFlag.split(",");
            if(StringUtils.isNotBlank(split[0]))
                splitBankCheckFlag.addAll(Arrays.asList(split));//防止空字符的存在 split[0]也会为空

            Set<Long> idsSet = detailMap.get(bill.getLong("id"));
            //优先通过交易明细匹配电子回单，未匹配到时再按银行对账标识匹配
            List<JSONObject> tickBills = new ArrayList<>(8);
            // 获取兑付电子回单
            DynamicObject billObj;
            // Pay, receive and transfer application bills are reloaded to get entry contract
            // numbers and amounts. A receive bill reads e_receivableamt from cas_recbill; the
            // other two read e_payableamt from cas_paybill. All other types use the queried row as
            // is.
            if("cas_paybill".equals(billType) || "cas_recbill".equals(billType) || "cas_transferapply".equals(billType)) {
                // 获取收款信息 - 银行账户 cas_recbill payerbankacct
                String loadBillType = !"cas_transferapply".equals(billType) && !"cas_paybill".equals(billType) ?
                        "cas_recbill" : "cas_paybill";
                billObj = BusinessDataServiceHelper.loadSingle(loadBillType,
                        "id, payeracctbank accountbank, entry.contractnumber, " +
                                ("cas_paybill".equals(loadBillType) ? "entry.e_payableamt" : "entry.e_receivableamt"),
                        new QFilter[]{new QFilter("id", "in", bill.getLong("id"))});
            }else{
                billObj = bill;
            }
            // A bill linked to details first matches only receipts whose number appears in its own
            // details.
            if(!idsSet.isEmpty()){
                //由交易明细的回单编号匹配电子回单
                DynamicObjectCollection detailsTemp = getDetails(idsSet);
                List<String> receiptno =  detailsTemp.stream().map(detail -> detail.getString("receiptno")).collect(Collectors.toList());
                List<DynamicObject> receiptList = Stream.of(receipts).filter(receipt -> receiptno.contains(receipt.getString("receiptno"))).collect(Collectors.toList());
                tickBills = getJsonReturnData(receiptList, billObj, billType, pageId);
            }

            // Fallback: a bill with no details, or whose detail numbers matched no receipt, takes
            // receipts whose match rows carry one of its own flags.
            if(idsSet.isEmpty() || tickBills.isEmpty()) {
                List<DynamicObject> receiptList = new ArrayList<>(receipts.length);
                for (DynamicObject receipt : receipts) {
                    //按银行对账标识匹配电子回单
                    DynamicObjectCollection matchdetailentry = receipt.getDynamicObjectCollection("matchdetailentry");
                    // Each match row's e_bankcheckflag is turned into a string with String.valueOf
                    // before it is compared with the bill's flags.
                    List<DynamicObject> existsFlag = matchdetailentry.stream().filter(entry -> splitBankCheckFlag.contains(String.valueOf(entry.get("e_bankcheckflag")))).collect(Collectors.toList());
                    if (existsFlag.size() > 0) {
                        receiptList.add(receipt);
                    }
                }
                logger.info(billType + bill.getLong("id") + " BankCheckFlag:" + bankCheckFlag);
                // getJsonReturnData runs here only when both the bill object and the receipt list
                // are non-empty; otherwise tickBills keeps the value it had after the first stage.
                if (!EmptyUtil.isEmpty(billObj) && !EmptyUtil.isEmpty(receiptList)) {
                    tickBills = getJsonReturnData(receiptList, billObj, billType, pageId);
                }
            }

            if(!tickBills.isEmpty()) {
                returnData.put(bill.getLong("id"), tickBills);
            }
        }

        return returnData;
    }

    /**
     * Builds one JSON object per receipt by joining receipt fields with data from the bill. For
     * pay and receive bills it adds the contract numbers and summed amounts of the entry rows. It
     * also adds a reconciled flag from the bank journal and the first download URL from getPdfUrl.
     * The bill-level values, including the journal query, are worked out again for every receipt.
     */
    private List<JSONObject> getJsonReturnData(List<DynamicObject> receiptList,DynamicObject bill,String billType,String pageId) {

        List<JSONObject> tickBills = new ArrayList<>(8);

        for (DynamicObject receipt : receiptList) {

            // IdentifyingCode and seqNo both carry the receipt's validcode.
            JSONObject ticketBill = new JSONObject();

            // 1、校验码***********************************************
            ticketBill.put("IdentifyingCode", receipt.getString("validcode"));

            // 2、业务数据
            ticketBill.put("seqNo", receipt.getString("validcode"));

            // 3、合同号，多个合同号用逗号隔开

            String contractNumberStr = "";
            // The contract numbers of all entry rows are joined with commas, e.g. rows C1 and C2
            // give "C1,C2". Other bill types send an empty string.
            if("cas_paybill".equals(billType) || "cas_recbill".equals(billType)) {
                DynamicObjectCollection col = bill.getDynamicObjectCollection("entry");
                if(col != null) {
                    contractNumberStr = StringUtils.join(col.stream().map(dyObj -> dyObj.getString("contractnumber")).toArray(), ",");
                }
            }
            ticketBill.put("ContractNumber", contractNumberStr);

            // 4、交易应付或应收金额
            BigDecimal amountPayAndRec = BigDecimal.ZERO;
            // The amount is the sum over all entry rows, e.g. payable amounts 100 and 50.50 give
            // "150.50". Bill types other than pay and receive send "0".
            if("cas_paybill".equals(billType)) {
                // 付款（对公）
                DynamicObjectCollection col = bill.getDynamicObjectCollection("entry");
                if(col != null) {
                    for (DynamicObject dyObj : col) {
                        amountPayAndRec = amountPayAndRec.add(dyObj.getBigDecimal("e_payableamt"));
                    }
                }
            } else if("cas_recbill".equals(billType)) {
                // 收款（对公）
                DynamicObjectCollection col = bill.getDynamicObjectCollection("entry");
                if(col != null) {
                    for (DynamicObject dyObj : col) {
                        amountPayAndRec = amountPayAndRec.add(dyObj.getBigDecimal("e_receivableamt"));
                    }
                }
            }
            ticketBill.put("AmountPayableAndReceivable", amountPayAndRec.toPlainString());

            // 5、是否已报账（待实现）
            ticketBill.put("WhetherInvoiceHasBeenClaimed", "");

            // 6、是否已对账
            Boolean ischeck = false;
            // Journals are found by source bill type and the id of the bill object, so the flag
            // reflects journals created from that bill.
            QFilter filter1 = new QFilter("sourcebilltype", "=", billType);
            QFilter filter2 = new QFilter("sourcebillid", "=", Long.valueOf(bill.getLong("id")));

            DynamicObject[] bankJournals = BusinessDataServiceHelper.load("cas_bankjournal", "id,ischeck",
                    new QFilter[]{filter1, filter2});

            for (DynamicObject bankJournal : bankJournals) {
                // Any journal marked ischeck sets the output to true, and no journal leaves it
                // false.
                if (bankJournal.getBoolean("ischeck")) {
                    ischeck = true;
                    break;
                }
            }

            // 6、是否已对账
            ticketBill.put("WhetherReceiptHasBeenReconciled", ischeck);

            // 6、是否已转账至银行（待实现）
            ticketBill.put("WhetherReceiptHasBeenTransferredToBank", "");
            // 7、电子回单下载地址
            List<String> pdfUrls = getPdfUrl(pageId, receipt);
            // Only the first URL is sent, and an empty list sends an empty string.
            if (!pdfUrls.isEmpty()) {
                ticketBill.put("url", pdfUrls.get(0));
            } else {
                ticketBill.put("url", "");
            }

            // 8、回单id
            ticketBill.put("receiptId", receipt.getLong("id") + "");

            // 9、币种
            ticketBill.put("Currency", receipt.getDynamicObject("currency") == null ? "" : receipt.getDynamicObject("currency").getString("number"));

            // 10、交易金额的数字表述
            ticketBill.put("TransactionAmountInFigures", receipt.getBigDecimal("amount") == null ? BigDecimal.ZERO.toPlainString() : receipt.getBigDecimal("amount").toPlainString());


            tickBills.add(ticketBill);
        }
        return tickBills;
    }

    /**
     * Produces download links for one receipt by one of two routes, chosen by fileflag. A receipt
     * with a stored file yields its real upload address. When fileserverurl is also set, it yields
     * an image system link built from the enabled image configuration and the current user's
     * phone. Without fileflag, the receipt is rendered through its matching print templates, with
     * one URL per template or one per attachment.
     */
    private List<String> getPdfUrl(String pageId, DynamicObject receipt){

        List<String> returnUrls=new ArrayList<>(10);

        String url="";
        if(receipt.getBoolean("fileflag")) {
            logger.info("设置username-------" + receipt.getString("username"));
            String uploadfilename= ReceiptPrintHelper.getRealUploadUrl(receipt);
            logger.info("uploadfilename = " + uploadfilename);
            // A blank upload address is logged as an error and ends the call with an empty list.
            if (StringUtils.isBlank(uploadfilename)){
                logger.error(receipt.getPkValue()+new BeiBizResource().getNoReceiptnoError());
                return returnUrls;
            }else {
                String fileserverurl = receipt.getString("fileserverurl");
                if(!EmptyUtil.isEmpty(fileserverurl)){
                    Long userId = RequestContext.get().getCurrUserId();
                    DynamicObjectCollection userObj = QueryServiceHelper.query("bos_user", "id,phone", new QFilter("id", "=",userId).toArray());
                    // Only the first enabled configuration row is used. Without such a row,
                    // imgsysUrl stays empty and is still added to the list.
                    DynamicObjectCollection configObj = QueryServiceHelper.query("bas_imageconfig", "imageurl,clientid,clientsecret", new QFilter("enable", "=","A").toArray());
                    String imgsysUrl = "";
                    if(EmptyUtil.isNoEmpty(configObj)){
                        imgsysUrl = ScanSystemFactory.getScanService().getImgsysUrl(configObj.get(0).getString("clientid"), configObj.get(0).getString("clientsecret"), configObj.get(0).getString("imageurl"), userObj.get(0).getString("phone"), fileserverurl);
                    }

                    logger.info("imgsysUrl==========================" + imgsysUrl);
                    returnUrls.add(imgsysUrl);

                }else{
                    returnUrls.add(uploadfilename);
                }

            }
        }else {
            String strReceiptID = receipt.getString("id");
            // The id is read as a string and parsed into a Long for the template and PDF calls
            // below.
            Long receiptID = Long.valueOf(strReceiptID);
            try {
                // Templates are matched in list view for this single receipt id, and the loop
                // below reads them back under receiptID.
                Map<Object, Set<MatcherTpl>> receiptTemplate = ReceiptPrintHelper.getMatchReceiptTemplate(
                        "bei", "bei_elecreceipt",
                        Collections.singleton(receiptID), ViewType.LIST, pageId);
                receiptTemplate.remove("");

                if (!receiptTemplate.isEmpty()) {

                    for(MatcherTpl template:receiptTemplate.get(receiptID)) {

                        String templateId = template.getTplId();
                        logger.info("templateForm.keySet=" + templateId);
                        String templateFormId = MetadataDao.getNumberById(templateId);

                        //生成回单PDF地址，失败时改用打印附件
                        String url1 = PrintServiceHelper.createPdfUrl(pageId, "bei_elecreceipt", templateFormId, new Long[]{receiptID});
                        if (StringUtils.isNotEmpty(url1)) {
                            url = url1;
                            logger.info("url = " + url1);
                            // The first print.do in the link is replaced with download.do, which
                            // turns the print address into a download address. Attachment paths in
                            // the fallback get the same swap.
                            url = url.replaceFirst("print\\.do", "download.do");
                            returnUrls.add(url);
                        } else {
                            // Fallback rendering through doNewPrint: each attachment detail adds
                            // one path, and a null result adds nothing.
                            PrtAttach attach = ReceiptPrintHelper.doNewPrint(pageId, "bei_elecreceipt", templateId, receipt.get("id"));
                            if (Objects.nonNull(attach)) {
                                List<PrtAttach.AttachDetail> attachDetail = attach.getAttachDetail();
                                for (PrtAttach.AttachDetail detail : attachDetail) {
                                    String filePath = detail.getFilePath();
                                    filePath = filePath.replaceFirst("print\\.do", "download.do");
                                    returnUrls.add(filePath);
                                }
                            }
                        }
                    }

                } else {
                    logger.info("none printTemplete");
                }
            } catch (Exception e) {
                // Any exception from template matching or rendering is logged and not rethrown, so
                // the caller gets whatever URLs were collected before it.
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }

        }

        return returnUrls;

    }

    /**
     * Queries the same fields as the bulk detail query in findArchiveByReceipt, limited to the
     * detail ids of one bill.
     */
    private DynamicObjectCollection getDetails(Set<Long> idsSet) {
        // Receipt numbers here come from the detail's matchreceiptentry rows, as in the query in
        // findArchiveByReceipt.
        return QueryServiceHelper.query(
                "bei_transdetail",
                "id, company, accountbank, currency, matchreceiptentry.e_receiptno receiptno",
                new QFilter[]{new QFilter("id", "in", idsSet)});
    }

    /**
     * Queries the fields needed for matching, chosen by bill type. Every branch exposes the flag
     * under the alias bankcheckflag, so the caller reads one field name wherever the flag is
     * stored: on a bank check entry, on entrys, or on the header. Pay and agent pay bills also
     * alias payeracctbank as accountbank.
     */
    private DynamicObjectCollection getFundBills(String billType,Set<Long> ids) {

        DynamicObjectCollection bills;
        List<String> payBillNos;
        if(SourceBillTypeEnum.PAYBILL.getValue().equals(billType) || SourceBillTypeEnum.AGENTPAYBILL.getValue().equals(billType)){
            //付款单or代付单
            bills = QueryServiceHelper.query(
                    billType,
                    "id, bankcheckentity.ebankcheckflag bankcheckflag, payeracctbank accountbank",
                    new QFilter[]{new QFilter("id", "in", ids)});
        }else if(SourceBillTypeEnum.RECBILL.getValue().equals(billType)){
            //收款单
            bills = QueryServiceHelper.query(
                    billType,
                    "id, bankcheckentity.ebankcheckflag bankcheckflag, accountbank",
                    new QFilter[]{new QFilter("id", "in", ids)});
        }else if(SourceBillTypeEnum.TRANSFERBILL.getValue().equals(billType)){
            //划拨单
            payBillNos = QueryServiceHelper.query(
                    billType,
                    "id, cas_transferapply_entry.e_paybillno paybillno",
                    new QFilter[]{new QFilter("id", "in", ids)}).stream().map(p->p.getString("paybillno")).collect(Collectors.toList());
            // A transfer bill is resolved to the pay bills named in its entries, matched by
            // billno. The rows returned are those pay bills, not the transfer bills that were
            // requested.
            logger.info(billType + ids + " query cas_paybill paybillNos: " + payBillNos);
            bills = QueryServiceHelper.query(
                    SourceBillTypeEnum.PAYBILL.getValue(),
                    "id, bankcheckentity.ebankcheckflag bankcheckflag",
                    new QFilter[]{new QFilter("billno", "in", payBillNos)});
        }else if(SourceBillTypeEnum.TRANSDOWNBILL.getValue().equals(billType) || SourceBillTypeEnum.TRANSUPBILL.getValue().equals(billType)){
            //委托上缴单or委托下拨单
            bills = QueryServiceHelper.query(
                    billType,
                    "id, entrys.bankcheckflag bankcheckflag",
                    new QFilter[]{new QFilter("id", "in", ids)});
        }else{
            // All remaining types read bankcheckflag directly from the bill header.
            bills = QueryServiceHelper.query(
                    billType,
                    "id, bankcheckflag",
                    new QFilter[]{new QFilter("id", "in", ids)});
        }

        return bills;
    }
}
