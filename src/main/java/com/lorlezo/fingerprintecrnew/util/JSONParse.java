/*
 * Turns org.json objects from server responses into the app's model objects: the logged-in user,
 * identity lookup results, service replies, signature records and location lists. Each method
 * builds a fresh model, copies fields key by key and returns it, so no state carries over between
 * calls. Many converters skip keys that are absent or JSON null and leave the model's default in
 * place; the list converters at the end call getString directly, so a missing key throws
 * JSONException to the caller. Several methods also print the built model to standard output.
 */
package com.lorlezo.fingerprintecrnew.util;

import android.content.Context;

import com.lorlezo.fingerprintecrnew.Model.BuildingList;
import com.lorlezo.fingerprintecrnew.Model.DistrictList;
import com.lorlezo.fingerprintecrnew.Model.FingerResult;
import com.lorlezo.fingerprintecrnew.Model.HTMLText;
import com.lorlezo.fingerprintecrnew.Model.KhorooList;
import com.lorlezo.fingerprintecrnew.Model.SPSResult;
import com.lorlezo.fingerprintecrnew.Model.SignatureList;
import com.lorlezo.fingerprintecrnew.Model.SignatureListIPTV;
import com.lorlezo.fingerprintecrnew.Model.SpsList;
import com.lorlezo.fingerprintecrnew.Model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParse {

	/**
	 * Set only by the one-argument constructor and not read by any method here, so it stays null
	 * after the no-argument constructor.
	 */
	private Context context;
	public JSONParse(){
	}
	
	public JSONParse(Context c){
		this.context = c;
	}
	
	/**
	 * isNull is true both when a key is absent and when it maps to JSON null, so in either case
	 * the setter is not called and that User field keeps its default. Any other value goes through
	 * getString, so a non-string value such as a number is stored as text.
	 */
	public User convertJsonToLogin(JSONObject resultObj) throws JSONException{
		User resultInfo = new User();
		if(!resultObj.isNull("result_code"))
			resultInfo.setResult_code(resultObj.getString("result_code"));
		if(!resultObj.isNull("result_message"))
			resultInfo.setResult_message(resultObj.getString("result_message"));
		if(!resultObj.isNull("id"))
			resultInfo.setId(resultObj.getString("id"));
		if(!resultObj.isNull("lastname"))
			resultInfo.setLastname(resultObj.getString("lastname"));
		// The key read here is spelled "fistname", unlike "firstname" in the identity converters;
		// renaming it changes which response field is read.
		if(!resultObj.isNull("fistname"))
			resultInfo.setFistname(resultObj.getString("fistname"));
		if(!resultObj.isNull("email"))
			resultInfo.setEmail(resultObj.getString("email"));
		if(!resultObj.isNull("position"))
			resultInfo.setPosition(resultObj.getString("position"));
		if(!resultObj.isNull("phone"))
			resultInfo.setPhone(resultObj.getString("phone"));
		if(!resultObj.isNull("vpn"))
			resultInfo.setVpn(resultObj.getString("vpn"));
		if(!resultObj.isNull("register"))
			resultInfo.setRegister(resultObj.getString("register"));
		if(!resultObj.isNull("department"))
			resultInfo.setDepartment(resultObj.getString("department"));
		if(!resultObj.isNull("division"))
			resultInfo.setDivision(resultObj.getString("division"));
		return resultInfo;
	}

	/**
	 * Personal fields come from resultObj, the address comes from the separate addObj, and hur is
	 * stored exactly as the caller passes it. addObj must be non-null because it is dereferenced
	 * unconditionally. For example, resultObj {"regnum":"X1","gender":null} with addObj
	 * {"fullAddress":"A"} sets regnum "X1" and address "A" and leaves gender unset.
	 */
	public FingerResult convertJsonToFingerInformation(JSONObject resultObj,String hur,JSONObject addObj) throws JSONException{
		FingerResult resultInfo = new FingerResult();
		resultInfo.setHur(hur);
		if(!resultObj.isNull("birthDateAsText")) {
			resultInfo.setBirthDateAsText(resultObj.getString("birthDateAsText"));
		}
		if(!resultObj.isNull("birthPlace"))
			resultInfo.setBirthPlace(resultObj.getString("birthPlace"));
		if(!resultObj.isNull("civilId"))
			resultInfo.setCivilId(resultObj.getString("civilId"));
		if(!resultObj.isNull("firstname"))
			resultInfo.setFirstname(resultObj.getString("firstname"));
		if(!resultObj.isNull("gender"))
			resultInfo.setGender(resultObj.getString("gender"));
		if(!resultObj.isNull("image"))
			resultInfo.setImage(resultObj.getString("image"));
		if(!resultObj.isNull("lastname"))
			resultInfo.setLastname(resultObj.getString("lastname"));
		if(!resultObj.isNull("nationality"))
			resultInfo.setNationality(resultObj.getString("nationality"));
		if(!resultObj.isNull("passportExpireDate"))
			resultInfo.setPassportExpireDate(resultObj.getString("passportExpireDate"));
		if(!resultObj.isNull("passportIssueDate"))
			resultInfo.setPassportIssueDate(resultObj.getString("passportIssueDate"));
		if(!resultObj.isNull("regnum"))
			resultInfo.setRegnum(resultObj.getString("regnum"));
		if(!resultObj.isNull("surname"))
			resultInfo.setSurname(resultObj.getString("surname"));
		// The address is the only field taken from addObj, under the key fullAddress.
		if(!addObj.isNull("fullAddress"))
			resultInfo.setAddress(addObj.getString("fullAddress"));
		System.out.println("result response: " + resultInfo);
		return resultInfo;
	}
	
	
	/**
	 * Uses the same field mapping as the method above but needs only one object: hur is fixed to
	 * an empty string, and the address is read from passportAddress in the same object.
	 */
	public FingerResult convertJsonToFingerInformationPassport(JSONObject resultObj) throws JSONException{
		FingerResult resultInfo = new FingerResult();
		resultInfo.setHur("");
		if(!resultObj.isNull("birthDateAsText")) {
			resultInfo.setBirthDateAsText(resultObj.getString("birthDateAsText"));
		}
		if(!resultObj.isNull("birthPlace"))
			resultInfo.setBirthPlace(resultObj.getString("birthPlace"));
		if(!resultObj.isNull("civilId"))
			resultInfo.setCivilId(resultObj.getString("civilId"));
		if(!resultObj.isNull("firstname"))
			resultInfo.setFirstname(resultObj.getString("firstname"));
		if(!resultObj.isNull("gender"))
			resultInfo.setGender(resultObj.getString("gender"));
		if(!resultObj.isNull("image"))
			resultInfo.setImage(resultObj.getString("image"));
		if(!resultObj.isNull("lastname"))
			resultInfo.setLastname(resultObj.getString("lastname"));
		if(!resultObj.isNull("nationality"))
			resultInfo.setNationality(resultObj.getString("nationality"));
		if(!resultObj.isNull("passportExpireDate"))
			resultInfo.setPassportExpireDate(resultObj.getString("passportExpireDate"));
		if(!resultObj.isNull("passportIssueDate"))
			resultInfo.setPassportIssueDate(resultObj.getString("passportIssueDate"));
		if(!resultObj.isNull("regnum"))
			resultInfo.setRegnum(resultObj.getString("regnum"));
		if(!resultObj.isNull("surname"))
			resultInfo.setSurname(resultObj.getString("surname"));
		if(!resultObj.isNull("passportAddress"))
			resultInfo.setAddress(resultObj.getString("passportAddress"));
		System.out.println("result response: " + resultInfo);
		return resultInfo;
	}

	/**
	 * All three fields are kept as strings, so a boolean success value of true is stored as
	 * "true".
	 */
	public SPSResult convertJsonToSPSResult(JSONObject resultObj) throws JSONException{
		SPSResult resultInfo = new SPSResult();
		if(!resultObj.isNull("code"))
			resultInfo.setCode(resultObj.getString("code"));
		if(!resultObj.isNull("success"))
			resultInfo.setSuccess(resultObj.getString("success"));
		if(!resultObj.isNull("message"))
			resultInfo.setMessage(resultObj.getString("message"));
		System.out.println("result response: " + resultInfo);
		return resultInfo;
	}
	
	/**
	 * No JSON is parsed: the given text is wrapped unchanged, and nothing in the body throws the
	 * declared JSONException.
	 */
	public HTMLText convertJsonToSign(String signText) throws JSONException{
		HTMLText resultInfo = new HTMLText();
		resultInfo.setHtmltext(signText);
		System.out.println("result response: " + resultInfo);
		return resultInfo;
	}


	/**
	 * Every key here is read with getString and no isNull check, so if any of the three objects
	 * lacks its key the call throws and no partly filled SpsList is returned. The date comes from
	 * regObj, the name and register number from nameObj, and the type from typeObj's code.
	 */
	public SpsList convertJsonToSpsList(JSONObject regObj, JSONObject nameObj, JSONObject typeObj) throws JSONException{
		SpsList resultInfo = new SpsList();
		resultInfo.setDate(regObj.getString("createdAt"));
		resultInfo.setName(nameObj.getString("personGivenName"));
		resultInfo.setRegister(nameObj.getString("personRegNo"));
		resultInfo.setType(typeObj.getString("code"));
		System.out.println("result response: " + resultInfo);
	return resultInfo;
	}

	/**
	 * The phone number and the three images are optional strings; code is read as an int, so a
	 * numeric string such as "200" becomes 200, while a non-numeric value throws.
	 */
	public SignatureList convertSignature(JSONObject resultObj) throws JSONException{
		SignatureList resultInfo = new SignatureList();
		if(!resultObj.isNull("phone"))
			resultInfo.setPhone(resultObj.getString("phone"));
		if(!resultObj.isNull("image1")){
			resultInfo.setImage1(resultObj.getString("image1"));
		}
		if(!resultObj.isNull("image2")) {
			resultInfo.setImage2(resultObj.getString("image2"));
		}
		if(!resultObj.isNull("image3")) {
			resultInfo.setImage3(resultObj.getString("image3"));
		}
		if(!resultObj.isNull("code")){
			resultInfo.setCode(resultObj.getInt("code"));
		}
		return resultInfo;
	}

	/**
	 * Every field is optional; the creation time is read from the snake_case key created_at.
	 */
	public SignatureListIPTV convertSignatureIPTV(JSONObject resultObj) throws JSONException{
		SignatureListIPTV resultInfo = new SignatureListIPTV();
		if(!resultObj.isNull("id"))
			resultInfo.setId(resultObj.getString("id"));
		if(!resultObj.isNull("userSign")){
			resultInfo.setUserSign(resultObj.getString("userSign"));
		}
		if(!resultObj.isNull("staffSign")) {
			resultInfo.setStaffSign(resultObj.getString("staffSign"));
		}
		if(!resultObj.isNull("ownerSign")) {
			resultInfo.setOwnerSign(resultObj.getString("ownerSign"));
		}
		if(!resultObj.isNull("created_at")){
			resultInfo.setCreatedAt(resultObj.getString("created_at"));
		}
		return resultInfo;
	}

	/**
	 * Both the id and the name are required, and a missing key throws instead of yielding an empty
	 * entry.
	 */
	public DistrictList convertToDistrictList(JSONObject resultObj) throws JSONException{
		DistrictList resultInfo = new DistrictList();
		resultInfo.setId(resultObj.getString("districtId"));
		resultInfo.setName(resultObj.getString("districtName"));
		return resultInfo;
	}

	/**
	 * Follows the same required-key pattern as the district converter, using the khoroo keys.
	 */
	public KhorooList convertToKhorooList(JSONObject resultObj) throws JSONException{
		KhorooList resultInfo = new KhorooList();
		resultInfo.setId(resultObj.getString("khorooId"));
		resultInfo.setName(resultObj.getString("khorooName"));
		return resultInfo;
	}

	/**
	 * All five keys are required; the status name, owner and location text are read without null
	 * checks, like the id and name.
	 */
	public BuildingList convertToBuildingList(JSONObject resultObj) throws JSONException{
		BuildingList resultInfo = new BuildingList();
			resultInfo.setId(resultObj.getString("buildingId"));
			resultInfo.setName(resultObj.getString("buildingName"));
		resultInfo.setStatusName(resultObj.getString("buildingStatusName"));
		resultInfo.setOwner(resultObj.getString("owner"));
		resultInfo.setLocationInfo(resultObj.getString("locationInfo"));

		return resultInfo;
	}

}
