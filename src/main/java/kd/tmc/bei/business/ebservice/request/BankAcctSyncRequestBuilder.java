/*
 * Builds a bank-account sync request from one or more bank-account records, to add or update the
 * accounts or to delete them. buildRequest puts together a fixed header and a body with one
 * Account per record, and the isDelete flag picks the body's operation code. On delete, the
 * location and branch details are skipped, and the bank login id is read again from the stored
 * bd_accountbanks record instead of the input record. Every record must have a non-null "bank" and
 * "defaultcurrency", or building the account fails.
 */
package kd.tmc.bei.business.ebservice.request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BankFuncEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.webapi.ebentity.EBHeader;
import kd.tmc.fbp.webapi.ebentity.EBRequest;
import kd.tmc.fbp.webapi.ebentity.biz.syncaccount.Account;
import kd.tmc.fbp.webapi.ebentity.biz.syncaccount.SyncAccountBody;
import kd.tmc.fbp.webapi.ebentity.biz.syncaccount.SyncAccountRequest;

public class BankAcctSyncRequestBuilder implements IEBRequestBuilder{

	private static Log logger = LogFactory.getLog(BankAcctSyncRequestBuilder.class);
	
	private DynamicObject bankAcct;
	
	private List<DynamicObject> bankAccts = new ArrayList<>();
	
	private boolean isDelete;

	/**
	 * Wraps the single record in the list, so buildBody handles it the same way as a batch.
	 */
	public BankAcctSyncRequestBuilder(DynamicObject bankAcct, boolean isDelete) {
		this.bankAcct = bankAcct;
		this.isDelete = isDelete;
		bankAccts.add(bankAcct);
	}
	
	/**
	 * Uses the caller's list as given; an empty list gives a body with no accounts and a total
	 * count of 0.
	 */
	public BankAcctSyncRequestBuilder(List<DynamicObject> bankAccts, boolean isDelete) {
		this.bankAccts = bankAccts;
		this.isDelete = isDelete;
	}
	
	@Override
	public EBRequest buildRequest() {
		SyncAccountRequest request = new SyncAccountRequest();
		request.setHeader(buildHeader());
		request.setBody(buildBody());
		return request;
	}
	
	/**
	 * The identification code is the Base64 of the bytes of the tenant id followed by the account
	 * id, taken from the current request context. The header currency is always CNY here.
	 */
	private EBHeader buildHeader() {
		EBHeader header = new EBHeader();
		header.setClientName(ResManager.loadKDString("示例下一代云ERP","AbstractBankServiceStragety_0", "tmc-bei-business", new Object[0]));
		header.setClientVersion("V1.0");
		header.setCurrency("CNY");
		String identificationCode = TmcBusinessBaseHelper.toBase64String((RequestContext.get().getTenantId() + RequestContext.get().getAccountId()).getBytes());
		header.setIdentificationCode(identificationCode);
		header.setRequestTime(System.currentTimeMillis());
		header.setBizType("syncAccount");
		header.setSubBizType("default");
		header.setOperationName("syncAccount");
		return header;
	}
	
	
	/**
	 * Operation code 2 means delete and 1 means add or update. The total count is taken from the
	 * built list, so it always matches the number of accounts sent.
	 */
	private SyncAccountBody buildBody() {
		SyncAccountBody body = new SyncAccountBody();
		if (isDelete) {
			body.setOperationCode(2);
		} else {
			body.setOperationCode(1);
		}
		List<Account> accounts = new ArrayList<>();
		accounts.addAll(buildAccount(bankAccts, isDelete));
		body.setTotalCount(accounts.size());
		body.setAccounts(accounts);
		return body;
	}
	
	/**
	 * Returns the accounts in the same order as the input records. A failure while filling the
	 * non-delete fields is logged and rethrown, so one bad record stops the whole batch.
	 */
	private List<Account> buildAccount(List<DynamicObject> infos, boolean isDelete) {
		List<Account> lsAcct = new ArrayList<>(infos.size());
		for (DynamicObject info : infos) {
			Account acct = new Account();
			acct.setAccNo(info.getString("bankaccountnumber"));
			acct.setAccName(info.getString("acctname"));
			acct.setCurrency(info.getDynamicObject("defaultcurrency").getString("number"));
			// Loads the full bd_finorginfo record by the bank's primary key. The reference on the
			// account record may not carry swift_code, country, province, city or union_number.
			DynamicObject bank = TmcDataServiceHelper.loadSingle(info.getDynamicObject("bank").getPkValue(), "bd_finorginfo");
			acct.setSwiftCode(bank.getString("swift_code"));
			String bankFunc = info.getString("bebankfunc");
			// This is a plain substring check on the whole bebankfunc string. The note flag
			// further down, by contrast, splits on commas and needs an exact "ecd" item.
			if (StringUtils.isNotEmpty(bankFunc) && bankFunc.contains(BankFuncEnum.RECEIPT.getValue())){
				acct.setHasReceipt(Boolean.TRUE);
			} else {
				acct.setHasReceipt(Boolean.FALSE);
			}
			try {
				if(!isDelete) {
					acct.setBankName(info.getDynamicObject("bank").getString("name"));
					// A country is reloaded so that its three-letter code can be read. When that
					// code is empty, the country number is used, and a bank with no country
					// defaults to "CHN".
					DynamicObject country = bank.getDynamicObject("country");
					if(country != null){
						country = BusinessDataServiceHelper.loadSingle(country.getLong("id"), "bd_country", "id,number,threecountrycode");
						if(StringUtils.isNotEmpty(country.getString("threecountrycode"))){
							acct.setCountry(country.getString("threecountrycode"));
						} else {
							acct.setCountry(country.getString("number"));
						}
					}else{
						acct.setCountry("CHN");
					}
					DynamicObject province = bank.getDynamicObject("province");
					String provincestr = "";
					// Names that already end in the province or city suffix are kept. Any other
					// name gets the city suffix if it is one of the four names listed, and the
					// province suffix otherwise.
					if(province != null){
						provincestr = province.getString("name");
						// Municipalities get the city suffix, other provinces the province suffix
						if(!provincestr.endsWith(ResManager.loadKDString("省","AcctSyncServiceStragety_0", "tmc-bei-business", new Object[0])) && 
									!provincestr.endsWith(ResManager.loadKDString("市","AcctSyncServiceStragety_1", "tmc-bei-business", new Object[0]))) {
							if(provincestr.equals(ResManager.loadKDString("北京","AcctSyncServiceStragety_2", "tmc-bei-business", new Object[0])) || 
									provincestr.equals(ResManager.loadKDString("上海","AcctSyncServiceStragety_3", "tmc-bei-business", new Object[0])) || 
									provincestr.equals(ResManager.loadKDString("天津","AcctSyncServiceStragety_4", "tmc-bei-business", new Object[0])) || 
									provincestr.equals(ResManager.loadKDString("重庆","AcctSyncServiceStragety_5", "tmc-bei-business", new Object[0]))) {
								provincestr = new StringBuilder(provincestr).append(ResManager.loadKDString("市","AcctSyncServiceStragety_1", "tmc-bei-business", new Object[0])).toString();
							} else {
								provincestr = new StringBuilder(provincestr).append(ResManager.loadKDString("省","AcctSyncServiceStragety_0", "tmc-bei-business", new Object[0])).toString();
							}
						}
						acct.setProvince(provincestr);
					}
					// A city name is sent with the city suffix added when it is missing. citystr
					// itself keeps the name as loaded.
					DynamicObject city = bank.getDynamicObject("city");
					String citystr = "";
					if(city != null){
						citystr = city.getString("name");
						if(!citystr.endsWith(ResManager.loadKDString("市","AcctSyncServiceStragety_1", "tmc-bei-business", new Object[0]))) {
							acct.setCity(new StringBuilder(citystr).append(ResManager.loadKDString("市","AcctSyncServiceStragety_1", "tmc-bei-business", new Object[0])).toString());
						} else {
							acct.setCity(citystr);
						}
					}
					acct.setCnaps(bank.getString("union_number"));
					// The address joins the adjusted province with the unsuffixed city name;
					// either part is empty when the bank has no province or city.
					acct.setBankAddress(provincestr + citystr);
					acct.setHasEcny(info.getBoolean("iselecpayment"));
					acct.setAccEcnyLevel(info.getString("elecpaymentlevel"));
					acct.setAccEcnyType(info.getString("elecpaymenttype"));
					// Both branch lookups query bd_finorginfo again by the bank id through its
					// bank_cate reference.
					acct.setBranchNo(getInstitUtionCodeByBankId(bank.getLong("id")));
					acct.setBranchName(getInstitutionNameByBankId(bank.getLong("id")));
				}
			} catch (Exception e) {
				logger.error("BankAcctSyncRequestBuilder buildAccount exception:" + e);
				throw e;
			}
			acct.setAccType(info.getString("additionalproperty"));
			String beBankFunc = info.getString("bebankfunc");
			boolean isContainsEcd = StringUtils.isNotEmpty(beBankFunc) && Arrays.stream(beBankFunc.split(",")).collect(Collectors.toSet()).contains("ecd");
			acct.setHasNote(isContainsEcd);
			if(isDelete) {
				// On delete, the login id comes from the saved bd_accountbanks row with the same
				// primary key, not from the record passed in.
				DynamicObject bdBankAcct = TmcDataServiceHelper.loadSingle(info.getPkValue(), 
						"bd_accountbanks", "id, bankinterface");
				acct.setBankLoginId(bdBankAcct.getString("bankinterface"));
			} else {
				acct.setBankLoginId(info.getString("bankinterface"));
			}
			lsAcct.add(acct);
		}
		return lsAcct;
		
	}
	 
	/**
	 * Returns the institution code of the bank's category from the first matching row, or null
	 * when the id is empty or no row matches.
	 */
	private String getInstitUtionCodeByBankId(Long bankId) {
		if(EmptyUtil.isNoEmpty(bankId)) {
			QFilter filter = new QFilter("id", "=", bankId);
			DynamicObjectCollection query = QueryServiceHelper.query("bd_finorginfo", "bank_cate.institutioncode", filter.toArray());
			if(EmptyUtil.isNoEmpty(query)) {
				return query.get(0).getString("bank_cate.institutioncode");
			}
		}
		return null;
	}
	
	/**
	 * Same lookup as the code version, but it reads the institution name instead.
	 */
	private String getInstitutionNameByBankId(Long bankId) {
		if(EmptyUtil.isNoEmpty(bankId)) {
			QFilter filter = new QFilter("id", "=", bankId);
			DynamicObjectCollection query = QueryServiceHelper.query("bd_finorginfo", "bank_cate.institutionname", filter.toArray());
			if(EmptyUtil.isNoEmpty(query)) {
				return query.get(0).getString("bank_cate.institutionname");
			}
		}
		return null;
	}
}
