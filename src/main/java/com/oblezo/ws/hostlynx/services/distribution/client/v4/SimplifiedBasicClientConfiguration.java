/*
 * Holds one client configuration as a serializable bean made of boolean switches, string lists and
 * sets, ShortNumber, PrefixManipulator and Codec collections, and DistributionEnums values. Each
 * of these is read and written only through its own getter and setter. No method validates a value
 * or ties one field to another, so a switch and its companion value, such as esms and smst, can
 * hold any combination. toString renders every field under a longer label, and it is the only
 * place the code pairs each short field name with a descriptive one.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

public class SimplifiedBasicClientConfiguration implements Serializable {

    /**
     * All boolean switches default to false until set, since no constructor assigns them.
     */
    private boolean er;
    private boolean afm;
    private boolean eci;
    private boolean esi;
    private boolean ehncc;
    /**
     * A List, so order and duplicates are kept as given; toString labels it
     * homeNetworkPreferences, and vnp below has the same shape.
     */
    private List<String> hnp;
    private boolean evncc;
    private List<String> vnp;
    /**
     * Unlike hnp and vnp, this is a Set, so repeated prefixes collapse and order depends on the
     * Set implementation the caller supplies; ccpwl is the switch toString prints next to it as
     * callCompletionPrefixesWhiteList.
     */
    private Set<String> ccp;
    private boolean ccpwl;
    private Set<String> ovl;
    private Set<String> oml;
    /**
     * Nothing in this class inspects the ShortNumber entries, and eudsn is stored separately
     * rather than derived from whether this set is empty.
     */
    private Set<ShortNumber> sn;
    private boolean eudsn;

    private Set<PrefixManipulator> pm;

    private boolean esms;
    /**
     * smst is kept independent of esms: switching esms off leaves smst as it was, and a never-set
     * value prints as null. bit pairs with ebi the same way.
     */
    private DistributionEnums.FeatureTransportTypes smst;

    private boolean ebi;
    private DistributionEnums.FeatureTransportTypes bit;

    /**
     * Codec entries are held as a List, so their order is preserved exactly as supplied; toString
     * labels it codecsPriorities.
     */
    private List<Codec> cp;

    private boolean ep;
    private DistributionEnums.PresenceTypes pt;

    private boolean etsd;
    /**
     * The only plain String field; toString wraps it in single quotes, so an unset value prints as
     * 'null' rather than bare null.
     */
    private String tsdin;
    private DistributionEnums.TwoStageDialingDeliveryMethod tsddm;
    private DistributionEnums.DtmfSendMode dsm;
    private DistributionEnums.AutoStartupMode asm;

    private boolean ewr;
    private boolean ehnr;
    private boolean evnr;

    private DistributionEnums.ConnectionPolicy cpl;
    private DistributionEnums.ApnSelectionPolicy asp;

    private boolean aigc;
    private boolean amocp;

    /**
     * This is the only constructor and it is deprecated, so any caller that creates an instance
     * gets a deprecation warning. Every field starts at false or null and must be filled through
     * the setters.
     */
    @Deprecated
    public SimplifiedBasicClientConfiguration() {

    }

    public boolean isEr () {
        return er;
    }

    public void setEr ( boolean er ) {
        this.er = er;
    }

    public boolean isAfm () {
        return afm;
    }

    public void setAfm ( boolean afm ) {
        this.afm = afm;
    }

    public boolean isEci () {
        return eci;
    }

    public void setEci ( boolean eci ) {
        this.eci = eci;
    }

    public boolean isEsi () {
        return esi;
    }

    public void setEsi ( boolean esi ) {
        this.esi = esi;
    }

    public boolean isEhncc () {
        return ehncc;
    }

    public void setEhncc ( boolean ehncc ) {
        this.ehncc = ehncc;
    }

    /**
     * Returns the stored reference itself, not a copy, so a caller that modifies the returned list
     * changes this configuration too; the same holds for every collection getter here.
     */
    public List<String> getHnp () {
        return hnp;
    }

    /**
     * Stores the caller's list reference as is, including null; later edits to that list show
     * through getHnp and toString.
     */
    public void setHnp ( List<String> hnp ) {
        this.hnp = hnp;
    }

    public boolean isEvncc () {
        return evncc;
    }

    public void setEvncc ( boolean evncc ) {
        this.evncc = evncc;
    }

    public List<String> getVnp () {
        return vnp;
    }

    public void setVnp ( List<String> vnp ) {
        this.vnp = vnp;
    }

    public Set<String> getCcp () {
        return ccp;
    }

    public void setCcp ( Set<String> ccp ) {
        this.ccp = ccp;
    }

    public boolean isCcpwl () {
        return ccpwl;
    }

    public void setCcpwl ( boolean ccpwl ) {
        this.ccpwl = ccpwl;
    }

    public Set<String> getOvl () {
        return ovl;
    }

    public void setOvl ( Set<String> ovl ) {
        this.ovl = ovl;
    }

    public Set<String> getOml () {
        return oml;
    }

    public void setOml ( Set<String> oml ) {
        this.oml = oml;
    }

    public Set<ShortNumber> getSn () {
        return sn;
    }

    public void setSn ( Set<ShortNumber> sn ) {
        this.sn = sn;
    }

    public boolean isEudsn () {
        return eudsn;
    }

    public void setEudsn ( boolean eudsn ) {
        this.eudsn = eudsn;
    }

    public Set<PrefixManipulator> getPm () {
        return pm;
    }

    public void setPm ( Set<PrefixManipulator> pm ) {
        this.pm = pm;
    }

    public boolean isEsms () {
        return esms;
    }

    public void setEsms ( boolean esms ) {
        this.esms = esms;
    }

    public DistributionEnums.FeatureTransportTypes getSmst () {
        return smst;
    }

    public void setSmst ( DistributionEnums.FeatureTransportTypes smst ) {
        this.smst = smst;
    }

    public boolean isEbi () {
        return ebi;
    }

    public void setEbi ( boolean ebi ) {
        this.ebi = ebi;
    }

    public DistributionEnums.FeatureTransportTypes getBit () {
        return bit;
    }

    public void setBit ( DistributionEnums.FeatureTransportTypes bit ) {
        this.bit = bit;
    }

    public List<Codec> getCp () {
        return cp;
    }

    /**
     * Keeps the given list, so the order the caller builds is the order getCp and toString report.
     */
    public void setCp ( List<Codec> cp ) {
        this.cp = cp;
    }

    public boolean isEp () {
        return ep;
    }

    public void setEp ( boolean ep ) {
        this.ep = ep;
    }

    public DistributionEnums.PresenceTypes getPt () {
        return pt;
    }

    public void setPt ( DistributionEnums.PresenceTypes pt ) {
        this.pt = pt;
    }

    public boolean isEtsd () {
        return etsd;
    }

    public void setEtsd ( boolean etsd ) {
        this.etsd = etsd;
    }

    public String getTsdin () {
        return tsdin;
    }

    /**
     * Accepts any string, including null, with no format check.
     */
    public void setTsdin ( String tsdin ) {
        this.tsdin = tsdin;
    }

    public DistributionEnums.TwoStageDialingDeliveryMethod getTsddm () {
        return tsddm;
    }

    public void setTsddm ( DistributionEnums.TwoStageDialingDeliveryMethod tsddm ) {
        this.tsddm = tsddm;
    }

    public DistributionEnums.DtmfSendMode getDsm () {
        return dsm;
    }

    public void setDsm ( DistributionEnums.DtmfSendMode dsm ) {
        this.dsm = dsm;
    }

    public DistributionEnums.AutoStartupMode getAsm () {
        return asm;
    }

    public void setAsm ( DistributionEnums.AutoStartupMode asm ) {
        this.asm = asm;
    }

    public boolean isEwr () {
        return ewr;
    }

    public void setEwr ( boolean ewr ) {
        this.ewr = ewr;
    }

    public boolean isEhnr () {
        return ehnr;
    }

    public void setEhnr ( boolean ehnr ) {
        this.ehnr = ehnr;
    }

    public boolean isEvnr () {
        return evnr;
    }

    public void setEvnr ( boolean evnr ) {
        this.evnr = evnr;
    }

    public DistributionEnums.ConnectionPolicy getCpl () {
        return cpl;
    }

    public void setCpl ( DistributionEnums.ConnectionPolicy cpl ) {
        this.cpl = cpl;
    }

    public DistributionEnums.ApnSelectionPolicy getAsp () {
        return asp;
    }

    public void setAsp ( DistributionEnums.ApnSelectionPolicy asp ) {
        this.asp = asp;
    }

    public boolean isAigc () {
        return aigc;
    }

    public void setAigc ( boolean aigc ) {
        this.aigc = aigc;
    }

    public boolean isAmocp () {
        return amocp;
    }

    public void setAmocp ( boolean amocp ) {
        this.amocp = amocp;
    }

    @Override
    public String toString () {
        // Builds the text in a fixed order that differs from field declaration order; for example,
        // er appears after ebi as enableRecharge. All 34 fields are printed, collections and enums
        // contribute their own toString output, and null fields print as null.
        final StringBuilder sb = new StringBuilder();
        sb.append("SimplifiedBasicClientConfiguration");
        sb.append("{enableHomeNetworkCallCompletion=").append(ehncc);
        sb.append(", homeNetworkPreferences=").append(hnp);
        sb.append(", enableVisitingNetworkCallCompletion=").append(evncc);
        sb.append(", visitingNetworkPreferences=").append(vnp);
        sb.append(", callCompletionPrefixes=").append(ccp);
        sb.append(", callCompletionPrefixesWhiteList=").append(ccpwl);
        sb.append(", overrideVoipList=").append(ovl);
        sb.append(", overrideMobileList=").append(oml);
        sb.append(", shortNumbers=").append(sn);
        sb.append(", enableUserDefinedShortNumbers=").append(eudsn);
        sb.append(", prefixManipulators=").append(pm);
        sb.append(", enableShortMessageService=").append(esms);
        sb.append(", shortMessageServiceTransport=").append(smst);
        sb.append(", enableBillingIntegration=").append(ebi);
        sb.append(", enableRecharge=").append(er);
        sb.append(", billingIntegrationTransport=").append(bit);
        sb.append(", codecsPriorities=").append(cp);
        sb.append(", enablePresence=").append(ep);
        sb.append(", presenceType=").append(pt);
        sb.append(", enableTwoStageDialing=").append(etsd);
        // Only this value is quoted; a tsdin of 555 prints as twoStageDialingInitialNumber='555'.
        sb.append(", twoStageDialingInitialNumber='").append(tsdin).append('\'');
        sb.append(", twoStageDialingDeliveryMethod=").append(tsddm);
        sb.append(", enableCallInterception=").append(eci);
        sb.append(", enableSmsInterception=").append(esi);
        sb.append(", allowFlightMode=").append(afm);
        sb.append(", dtmfSendMode=").append(dsm);
        sb.append(", autoStartupMode=").append(asm);
        sb.append(", enableWifiReconnect=").append(ewr);
        sb.append(", enableHomeNetworkReconnect=").append(ehnr);
        sb.append(", enableVisitingNetworkReconnect=").append(evnr);
        sb.append(", connectionPolicy=").append(cpl);
        sb.append(", apnSelectionPolicy=").append(asp);
        sb.append(", allowImpliedGsmCalls=").append(aigc);
        sb.append(", allowMobileOperatorCallPermissions=").append(amocp);
        // Closes the brace opened before the first label, giving
        // SimplifiedBasicClientConfiguration{...} as the whole result.
        sb.append('}');
        return sb.toString();
    }
}
