/*
 * Gathers the feature switches and settings handed to a client: call completion on home and
 * visiting networks, short numbers, prefix rules, codec ordering, messaging and billing
 * transports, presence, interception and two-stage dialing. Most features are a boolean switch
 * paired with companion fields. Each setter stores its value on its own, so nothing here stops a
 * switch being on while its companion is null. Every getter returns the stored reference itself,
 * so a caller that changes a returned collection changes this configuration.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v2;

import com.oblezo.ws.hostlynx.services.commons.Codec;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

public class SimplifiedBasicClientConfiguration implements Serializable {
    private boolean enableRecharge;

    private boolean allowFlightMode;

    private boolean enableVisitingNetworkCallCompletion;

    /**
     * The override lists are Sets, so duplicates collapse and iteration order depends on the Set
     * implementation the caller supplies.
     */
    private Set<String> overrideVoipList;

    private Set<String> overrideMobileList;

    /**
     * Priority and preference data are Lists, which keep the order given and allow duplicates,
     * unlike the Set-typed fields.
     */
    private List<String> codecsPriorities;

    private List<Codec> realCodecsPriorities;

    /**
     * Serializing this object also serializes these elements, so every ShortNumber and
     * PrefixManipulator held must be serializable at runtime, or writing the object throws
     * NotSerializableException.
     */
    private Set<ShortNumber> shortNumbers;

    private boolean enableUserDefinedShortNumbers;

    private Set<String> callCompletionPrefixes;

    /**
     * Stored independently of callCompletionPrefixes; no method here combines the two.
     */
    private boolean callCompletionPrefixesWhiteList;

    /**
     * Membership and duplicate removal in this set follow whatever equals and hashCode
     * PrefixManipulator inherits, since that class defines neither itself.
     */
    private Set<PrefixManipulator> prefixManipulators;

    private boolean enableHomeNetworkCallCompletion;

    private List<String> visitingNetworkPreferences;


    /**
     * Pairs with shortMessageServiceTransport; both keep their defaults of false and null until
     * set.
     */
    private boolean enableShortMessageService;

    private DistributionEnums.FeatureTransportTypes shortMessageServiceTransport;

    private boolean enableBillingIntegration;

    private DistributionEnums.FeatureTransportTypes billingIntegrationTransport;

    private boolean enableCallInterception;

    private boolean enableSmsInterception;


    private List<String> homeNetworkPreferences;


    /**
     * Pairs with presenceType, and enableTwoStageDialing pairs with the initial number and
     * delivery method below. No flag is checked against its companion values.
     */
    private boolean enablePresence;

    private DistributionEnums.PresenceTypes presenceType;

    private boolean enableTwoStageDialing;

    /**
     * Held as a String, so leading zeros and symbols are kept exactly as given.
     */
    private String twoStageDialingInitialNumber;

    private DistributionEnums.TwoStageDialingDeliveryMethod twoStageDialingDeliveryMethod;

    /**
     * Deprecated, yet it is the only constructor, so every instance starts with all booleans false
     * and every collection, enum and string null rather than empty.
     */
    @Deprecated
    public SimplifiedBasicClientConfiguration() {
    }


    public boolean isEnableRecharge() {
        return enableRecharge;
    }


    public void setEnableRecharge(boolean enableRecharge) {
        this.enableRecharge = enableRecharge;
    }


    public boolean isAllowFlightMode() {
        return allowFlightMode;
    }


    public void setAllowFlightMode(boolean allowFlightMode) {
        this.allowFlightMode = allowFlightMode;
    }


    public boolean isEnableCallInterception() {
        return enableCallInterception;
    }


    public void setEnableCallInterception(boolean enableCallInterception) {
        this.enableCallInterception = enableCallInterception;
    }


    public boolean isEnableSmsInterception() {
        return enableSmsInterception;
    }


    public void setEnableSmsInterception(boolean enableSmsInterception) {
        this.enableSmsInterception = enableSmsInterception;
    }


    public boolean isEnableHomeNetworkCallCompletion() {
        return enableHomeNetworkCallCompletion;
    }


    public void setEnableHomeNetworkCallCompletion(boolean enableHomeNetworkCallCompletion) {
        this.enableHomeNetworkCallCompletion = enableHomeNetworkCallCompletion;
    }


    public List<String> getHomeNetworkPreferences() {
        return homeNetworkPreferences;
    }


    public void setHomeNetworkPreferences(List<String> homeNetworkPreferences) {
        this.homeNetworkPreferences = homeNetworkPreferences;
    }


    public boolean isEnableVisitingNetworkCallCompletion() {
        return enableVisitingNetworkCallCompletion;
    }


    public void setEnableVisitingNetworkCallCompletion(boolean enableVisitingNetworkCallCompletion) {
        this.enableVisitingNetworkCallCompletion = enableVisitingNetworkCallCompletion;
    }


    public List<String> getVisitingNetworkPreferences() {
        return visitingNetworkPreferences;
    }


    public void setVisitingNetworkPreferences(List<String> visitingNetworkPreferences) {
        this.visitingNetworkPreferences = visitingNetworkPreferences;
    }


    /**
     * Returns null, not an empty set, until a set is stored, so code that iterates it must check
     * for null first.
     */
    public Set<String> getCallCompletionPrefixes() {
        return callCompletionPrefixes;
    }


    public void setCallCompletionPrefixes(Set<String> callCompletionPrefixes) {
        this.callCompletionPrefixes = callCompletionPrefixes;
    }


    public boolean isCallCompletionPrefixesWhiteList() {
        return callCompletionPrefixesWhiteList;
    }


    public void setCallCompletionPrefixesWhiteList(boolean callCompletionPrefixesWhiteList) {
        this.callCompletionPrefixesWhiteList = callCompletionPrefixesWhiteList;
    }


    public Set<String> getOverrideVoipList() {
        return overrideVoipList;
    }


    /**
     * Stores the caller's set by reference, so later changes the caller makes to that set show up
     * here.
     */
    public void setOverrideVoipList(Set<String> overrideVoipList) {
        this.overrideVoipList = overrideVoipList;
    }


    public Set<String> getOverrideMobileList() {
        return overrideMobileList;
    }


    public void setOverrideMobileList(Set<String> overrideMobileList) {
        this.overrideMobileList = overrideMobileList;
    }


    public Set<ShortNumber> getShortNumbers() {
        return shortNumbers;
    }


    public void setShortNumbers(Set<ShortNumber> shortNumbers) {
        this.shortNumbers = shortNumbers;
    }


    public boolean isEnableUserDefinedShortNumbers() {
        return enableUserDefinedShortNumbers;
    }


    public void setEnableUserDefinedShortNumbers(boolean enableUserDefinedShortNumbers) {
        this.enableUserDefinedShortNumbers = enableUserDefinedShortNumbers;
    }


    public Set<PrefixManipulator> getPrefixManipulators() {
        return prefixManipulators;
    }


    public void setPrefixManipulators(Set<PrefixManipulator> prefixManipulators) {
        this.prefixManipulators = prefixManipulators;
    }


    public boolean isEnableShortMessageService() {
        return enableShortMessageService;
    }


    public void setEnableShortMessageService(boolean enableShortMessageService) {
        this.enableShortMessageService = enableShortMessageService;
    }


    public DistributionEnums.FeatureTransportTypes getShortMessageServiceTransport() {
        return shortMessageServiceTransport;
    }


    public void setShortMessageServiceTransport(DistributionEnums.FeatureTransportTypes shortMessageServiceTransport) {
        this.shortMessageServiceTransport = shortMessageServiceTransport;
    }


    public boolean isEnableBillingIntegration() {
        return enableBillingIntegration;
    }


    public void setEnableBillingIntegration(boolean enableBillingIntegration) {
        this.enableBillingIntegration = enableBillingIntegration;
    }


    public DistributionEnums.FeatureTransportTypes getBillingIntegrationTransport() {
        return billingIntegrationTransport;
    }


    public void setBillingIntegrationTransport(DistributionEnums.FeatureTransportTypes billingIntegrationTransport) {
        this.billingIntegrationTransport = billingIntegrationTransport;
    }


    public List<String> getCodecsPriorities() {
        return codecsPriorities;
    }


    public void setCodecsPriorities(List<String> codecsPriorities) {
        this.codecsPriorities = codecsPriorities;
    }


    public boolean isEnablePresence() {
        return enablePresence;
    }


    public void setEnablePresence(boolean enablePresence) {
        this.enablePresence = enablePresence;
    }


    public DistributionEnums.PresenceTypes getPresenceType() {
        return presenceType;
    }


    public void setPresenceType(DistributionEnums.PresenceTypes presenceType) {
        this.presenceType = presenceType;
    }


    public boolean isEnableTwoStageDialing() {
        return enableTwoStageDialing;
    }


    public void setEnableTwoStageDialing(boolean enableTwoStageDialing) {
        this.enableTwoStageDialing = enableTwoStageDialing;
    }


    public String getTwoStageDialingInitialNumber() {
        return twoStageDialingInitialNumber;
    }


    public void setTwoStageDialingInitialNumber(String twoStageDialingInitialNumber) {
        this.twoStageDialingInitialNumber = twoStageDialingInitialNumber;
    }


    public DistributionEnums.TwoStageDialingDeliveryMethod getTwoStageDialingDeliveryMethod() {
        return twoStageDialingDeliveryMethod;
    }


    public void setTwoStageDialingDeliveryMethod(DistributionEnums.TwoStageDialingDeliveryMethod twoStageDialingDeliveryMethod) {
        this.twoStageDialingDeliveryMethod = twoStageDialingDeliveryMethod;
    }
}
