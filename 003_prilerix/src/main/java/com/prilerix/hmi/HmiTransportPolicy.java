/*
 * Resolves two transport flags, one for browser HTTP access and one for HTTP to the server-side
 * IMSAPI. Each is read from a JVM system property first, then from an environment variable, and
 * defaults to true. status reports both values, where each came from, and fixed descriptive
 * fields.
 */
package com.prilerix.hmi;

import org.json.JSONObject;

/** Gemeinsame Transport-Einstellungen für Browser-Zugriff und serverseitige IMSAPI-Anbindung. */
final class HmiTransportPolicy {
 private HmiTransportPolicy(){}
 static boolean allowBrowserHttp(){return option("hmi.allow.insecure","HMI_ALLOW_INSECURE",true);}
 static boolean allowImsapiHttp(){return option("hmi.imsapi.allowHttp","HMI_IMSAPI_ALLOW_HTTP",true);}
 static boolean option(String property,String env,boolean fallback){
  String configured=System.getProperty(property);
  if(configured==null||configured.trim().isEmpty())configured=System.getenv(env);
  // A blank value counts as unset, so an empty property falls through to the environment variable.
  if(configured==null||configured.trim().isEmpty())return fallback;
  // Only "true", in any letter case, enables the flag; any other set value, such as "yes" or "1",
  // disables it.
  return "true".equalsIgnoreCase(configured.trim());
 }
 static String source(String property,String env){
  // Uses the same precedence and blank rule as option, so the reported source is the layer that
  // supplied the value.
  String p=System.getProperty(property);
  if(p!=null&&!p.trim().isEmpty())return "JVM";
  String e=System.getenv(env);
  return e!=null&&!e.trim().isEmpty()?"ENV":"DEFAULT";
 }
 static JSONObject status(){
  // The last three entries are constants rather than values read from configuration.
  return new JSONObject()
    .put("allowInsecure",allowBrowserHttp())
    .put("allowImsapiHttp",allowImsapiHttp())
    .put("allowInsecureSource",source("hmi.allow.insecure","HMI_ALLOW_INSECURE"))
    .put("allowImsapiHttpSource",source("hmi.imsapi.allowHttp","HMI_IMSAPI_ALLOW_HTTP"))
    .put("defaultWithoutFlags",true)
    .put("restartRequiredAfterJvmChange",true)
    .put("tlsCertificateValidation","ENABLED");
 }
}
