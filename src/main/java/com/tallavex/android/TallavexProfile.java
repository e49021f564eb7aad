/*
 * Holds one snapshot of SDK, application, user, network, operator, device and location values in
 * private fields, set and read through overloads that share a name. The one-argument form stores a
 * value and the no-argument form returns it. Instances are filled field by field, through the long
 * constructor, or by copying another profile. GetDeviceProfile then turns the snapshot into a
 * JSONObject with its own key names. Nothing synchronizes access, so serializing while another
 * thread calls setters can mix old and new values.
 */
package com.tallavex.android;

import org.json.JSONObject;

public class TallavexProfile {	
	/**
	 * _profileId is set only by ProfileId(int). Neither the copy constructor nor the long
	 * constructor assigns it, and GetDeviceProfile does not write it.
	 */
	private int _profileId;
	private int _sdkType;
	private String _sdkVersion;
	
	private String _applicationId;
	private String _applicationType;
	private String _applicationChannel;
	private String _applicationVersion;

	private String _userId;
	private int _sessionRestartTime;
	
	private int _connectionType;
	private boolean _isRoaming;
	
	private String _operator;
	private String _operatorName;
	private String _operatorCountryIso;
	private String _brand;
	private String _device;
	private String _model;
	private String _product;
	private String _version;
	private String _buildId;	
	private int _operatorConnectionType;
	private String _simOperator;
	
	/**
	 * Location fields stay 0 until set. GetDeviceProfile writes altitude, latitude and longitude
	 * under LocationZ, LocationY and LocationX, so longitude is X and latitude is Y.
	 */
	private double _locationAltitude;
	private double _locationLatitude;
	private double _locationLongitude;
	private float _locationAccuracy;
	private String _locationSource;

	private String _tallavexUserId;
	
	/**
	 * Setters store values exactly as given, so null strings and out-of-range numbers are kept
	 * without any check.
	 */
	public void ProfileId(int profileId){
		_profileId = profileId;
	}	
	public void SdkType(int sdkType){
		_sdkType = sdkType;
	}	
	public void SdkVersion(String sdkVersion){
		_sdkVersion = sdkVersion;
	}
	
	public void ApplicationId(String applicationId){
		_applicationId = applicationId;
	}	
	public void ApplicationType(String applicationType){
		_applicationType = applicationType;
	}
	public void ApplicationChannel(String applicationChannel){
		_applicationChannel = applicationChannel;
	}
	public void ApplicationVersion(String applicationVersion){
		_applicationVersion = applicationVersion;
	}
	

	public void UserId(String userId){
		_userId = userId;
	}	
	public void SessionRestartTime(int sessionRestartTime){
		_sessionRestartTime = sessionRestartTime;
	}

	
	public void ConnectionType(int connectionType){
		_connectionType = connectionType;
	}
	public void IsRoaming(boolean isRoaming){
		_isRoaming = isRoaming;
	}
	
	public void LocationSource(String locationSource){
		_locationSource = locationSource;
	}
	public void LocationAltitude(double locationAltitude){
		_locationAltitude = locationAltitude;
	}
	public void LocationLatitude(double locationLatitude){
		_locationLatitude = locationLatitude;
	}
	public void LocationLongitude(double locationLongitude){
		_locationLongitude = locationLongitude;
	}
	public void LocationAccuracy(float locationAccuracy){
		_locationAccuracy = locationAccuracy;
	}
		
	
	public void Operator(String operator){
		_operator = operator;
	}
	public void OperatorName(String operatorName){
		_operatorName = operatorName;
	}
	public void OperatorCountryIso(String operatorCountryIso){
		_operatorCountryIso = operatorCountryIso;
	}
	public void SimOperator(String simOperator){
		_simOperator = simOperator;
	}
	public void Brand(String brand){
		_brand = brand;
	}
	public void Device(String device){
		_device = device;
	}
	public void Model(String model){
		_model = model;
	}
	public void Product(String product){
		_product = product;
	}
	public void Version(String version){
		_version = version;
	}
	public void BuildId(String buildId){
		_buildId = buildId;
	}  
	public void OperatorConnectionType(int operatorConnectionType){
		_operatorConnectionType = operatorConnectionType;
	}
	public void TallavexUserId(String tallavexUserId){
		_tallavexUserId = tallavexUserId;
	}

	/**
	 * Getters return the stored value, or the Java default of 0, false or null for fields never
	 * set.
	 */
	public int ProfileId(){
		return _profileId;
	}	
	public int SdkType(){
		return _sdkType;
	}
	public String SdkVersion(){
		return _sdkVersion;
	}
	
	public String ApplicationId(){
		return _applicationId;
	}	
	public String ApplicationType(){
		return _applicationType;
	}
	public String ApplicationChannel(){
		return _applicationChannel;
	}
	public String ApplicationVersion(){
		return _applicationVersion;
	}
	

	public String UserId(){
		return _userId;
	}
	public int SessionRestartTime(){
		return _sessionRestartTime;
	}
	
	public int ConnectionType(){
		return _connectionType;
	}
	public boolean IsRoaming(){
		return _isRoaming;
	}
	
	public String LocationSource(){
		return _locationSource;
	}	
	public double LocationAltitude(){
		return _locationAltitude;
	}
	public double LocationLatitude(){
		return _locationLatitude;
	}
	public double LocationLongitude(){
		return _locationLongitude;
	}
	public float LocationAccuracy(){
		return _locationAccuracy;
	}
		

	public String Operator(){
		return _operator;
	}
	public String OperatorName(){
		return _operatorName;
	}
	public String OperatorCountryIso(){
		return _operatorCountryIso;
	}	
	public String SimOperator(){
		return _simOperator;
	}	
	public String Brand(){
		return _brand;
	}
	public String Device(){
		return _device;
	}
	public String Model(){
		return _model;
	}
	public String Product(){
		return _product;
	}
	
	public String Version(){
		return _version;
	}
	
	public String BuildId(){
		return _buildId;
	}
	public int OperatorConnectionType(){
		return _operatorConnectionType;
	}	
	public String TallavexUserId(){
		return _tallavexUserId;
	}

	/**
	 * Leaves every field at its Java default, to be filled through the setters.
	 */
	public TallavexProfile(){

	}
	/**
	 * Copies every field except _profileId through the getters, so the copy's profile id is 0
	 * until ProfileId(int) sets it. String references are shared, which is harmless because
	 * strings are immutable. A null argument throws NullPointerException at the first getter call.
	 */
	public TallavexProfile(TallavexProfile tallavexProfile) {

		_sdkType = tallavexProfile.SdkType();
		_sdkVersion = tallavexProfile.SdkVersion();

		_applicationId = tallavexProfile.ApplicationId();
		_applicationType = tallavexProfile.ApplicationType();
		_applicationChannel = tallavexProfile.ApplicationChannel();
		_applicationVersion = tallavexProfile.ApplicationVersion();

		_userId = tallavexProfile.UserId();
		_sessionRestartTime = tallavexProfile.SessionRestartTime();

		_connectionType = tallavexProfile.ConnectionType();
		_isRoaming = tallavexProfile.IsRoaming();
		
		_operator = tallavexProfile.Operator();
		_operatorName = tallavexProfile.OperatorName();
		_operatorCountryIso = tallavexProfile.OperatorCountryIso();
		_brand = tallavexProfile.Brand();
		_device = tallavexProfile.Device();
		_model = tallavexProfile.Model();
		_product = tallavexProfile.Product();
		_version = tallavexProfile.Version();
		_buildId = tallavexProfile.BuildId();
		
		_operatorConnectionType = tallavexProfile.OperatorConnectionType();
		_simOperator = tallavexProfile.SimOperator();

		_locationAltitude = tallavexProfile.LocationAltitude();
		_locationLatitude = tallavexProfile.LocationLatitude();
		_locationLongitude = tallavexProfile.LocationLongitude();
		_locationAccuracy = tallavexProfile.LocationAccuracy();
		_locationSource = tallavexProfile.LocationSource();

		_tallavexUserId = tallavexProfile.TallavexUserId();
	}
	
	/**
	 * Takes every field except the profile id, in an order that differs from the field
	 * declarations. The location values come before the operator and device strings, and
	 * simOperator sits between operatorCountryIso and brand. Callers must follow this parameter
	 * order, since many neighbouring parameters share a type and a swap still compiles.
	 */
	public TallavexProfile(int sdkType, String sdkVersion, String applicationId, String applicationType, String applicationChannel, String applicationVersion, String userId, int sessionRestartTime,
			int connectionType, boolean isRoaming,
			String locationSource, double locationAltitude, double locationLatitude, double locationLongitude, float locationAccuracy,
			String operator, String operatorName, String operatorCountryIso, String simOperator, String brand, String device, String model, String product, String version, String buildId, int operatorConnectionType,
			String tallavexUserId) {

		_sdkType = sdkType;
		_sdkVersion = sdkVersion;
		_applicationId = applicationId;
		_applicationType = applicationType;
		_applicationChannel = applicationChannel;
		_applicationVersion = applicationVersion;
		_userId = userId;
		_sessionRestartTime = sessionRestartTime;
		_connectionType = connectionType;
		_isRoaming = isRoaming;
		
		_operator = operator;
		_operatorName = operatorName;
		_operatorCountryIso = operatorCountryIso;
		_brand = brand;
		_device = device;
		_model = model;
		_product = product;
		_version = version;
		_buildId = buildId;
		
		_operatorConnectionType = operatorConnectionType;
		_simOperator = simOperator;
		
		_locationAltitude = locationAltitude;
		_locationLatitude = locationLatitude;
		_locationLongitude = locationLongitude;
		_locationAccuracy = locationAccuracy;
		_locationSource = locationSource;
		
		_tallavexUserId = tallavexUserId;
	}

	/**
	 * Builds a new JSONObject on each call, and later setter calls do not change an object already
	 * returned. Several keys differ from the field names: _brand becomes DeviceBrand, _device
	 * DeviceMake, _version OperatingSystemVersion and _buildId DeviceVersion.
	 */
	public JSONObject GetDeviceProfile() {
		JSONObject returnValue = new JSONObject();

		// Any exception is swallowed and the partly filled object is returned. One example is the
		// JSONException that JSONObject raises for a NaN or infinite double, which drops every key
		// after the failing put. A NaN latitude, for instance, leaves out LocationY and all the
		// keys that follow it.
		try {
			returnValue.put("SDKType",_sdkType);
			returnValue.put("SDKVersion",_sdkVersion);

			// Both connection types are stored as ints and converted through TallavexStatic before
			// output.
			returnValue.put("ConnectionType",TallavexStatic.ConnectionType(_connectionType));
			returnValue.put("OperatorConnectionType", TallavexStatic.OperatorConnectionType(_operatorConnectionType));
			returnValue.put("IsRoaming",_isRoaming);

			// The float accuracy is widened to double, so 0.1f appears as 0.10000000149011612.
			returnValue.put("LocationAccuracy",_locationAccuracy);
			// JSONObject.put with a null value removes the key rather than storing a JSON null, so
			// unset strings such as _locationSource are left out of the output.
			returnValue.put("LocationSource",_locationSource);
			returnValue.put("LocationZ",_locationAltitude);
			returnValue.put("LocationY",_locationLatitude);
			returnValue.put("LocationX",_locationLongitude);

			returnValue.put("ApplicationId", _applicationId);
			returnValue.put("ApplicationChannel", _applicationChannel);
			returnValue.put("ApplicationType", _applicationType);
			returnValue.put("ApplicationVersion", _applicationVersion);

			returnValue.put("UserId",_userId);
			returnValue.put("SessionRestartTime",_sessionRestartTime);
			
			returnValue.put("Operator", _operator);
			returnValue.put("OperatorName", _operatorName);

			returnValue.put("CountryISO", _operatorCountryIso);

			returnValue.put("DeviceBrand", _brand);
			returnValue.put("DeviceMake", _device);
			returnValue.put("DeviceModel", _model);
			returnValue.put("SIM", _simOperator);
			returnValue.put("Product", _product);
			returnValue.put("OperatingSystemVersion", _version);
			returnValue.put("DeviceVersion", _buildId);

			// TallavexUserId is only added when it is set.
			if(_tallavexUserId != null){
				returnValue.put("TallavexUserId", _tallavexUserId);
			}



			} catch (Exception ex){
		}

		// The object is returned even after a failure, so the result is never null.
		return returnValue;
	}
}
