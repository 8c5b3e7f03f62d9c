/*
 * Carries one flow's fields from a parser such as FlowFileLoader.parseFlow to
 * DedupBuffer.appendFlow as a plain mutable bean with no checks in its setters. Setters keep the
 * arrays they are given, so a caller that changes an array after setting it changes the flow. A
 * field that is never set keeps its start value: -1 for the two asset ids, the two AS numbers, TOS
 * and TCP flags; zero for the other numbers; and null for the four byte arrays.
 */
package com.adventnet.ndr.dedup.model;

/**
 * One decoded flow, as DedupBuffer writes it into an NDR_Asset_Raw_* row. Addresses are 4 or 16
 * bytes, MACs 6; times are epoch milliseconds. Fields that a flow may lack start at their column's
 * default.
 */
public class FlowMeta {

    /**
     * Raw address bytes in network order, in the form InetAddress.getAddress returns them;
     * FlowFileLoader fills them that way.
     */
    private byte[] srcAddr;
    private byte[] dstAddr;
    /**
     * Starts at -1, so a flow that never gets an id carries -1 rather than 0.
     */
    private long srcAssetId = -1;
    private long dstAssetId = -1;
    /**
     * Unlike the -1 fields, appId and nbarAppID start at 0.
     */
    private int appId;
    private int protocol;
    private int srcPort;
    private int dstPort;
    private long octets;
    private long packets;
    private long flowStartTime;
    private long flowEndTime;
    /**
     * FlowFileLoader sets this after parsing, using one value for every flow of a run.
     */
    private long collectionTime;
    /**
     * The AS numbers, TOS and TCP flags start at -1, like the asset ids.
     */
    private int srcAS = -1;
    private int dstAS = -1;
    private int tos = -1;
    private int tcpFlags = -1;
    private long nbarAppID;
    /**
     * Null unless set; MacAddrUtil.appendMac writes null or any length other than 6 as NA--.
     */
    private byte[] srcMac;
    private byte[] dstMac;

    public byte[] getSrcAddr() {
        return srcAddr;
    }

    /**
     * The array itself is kept, not copied, so it must not be reused for another flow while this
     * one is buffered.
     */
    public void setSrcAddr(byte[] srcAddr) {
        this.srcAddr = srcAddr;
    }

    public byte[] getDstAddr() {
        return dstAddr;
    }

    public void setDstAddr(byte[] dstAddr) {
        this.dstAddr = dstAddr;
    }

    public long getSrcAssetId() {
        return srcAssetId;
    }

    public void setSrcAssetId(long srcAssetId) {
        this.srcAssetId = srcAssetId;
    }

    public long getDstAssetId() {
        return dstAssetId;
    }

    public void setDstAssetId(long dstAssetId) {
        this.dstAssetId = dstAssetId;
    }

    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public int getProtocol() {
        return protocol;
    }

    /**
     * The IP protocol number, e.g. 6 in TestSupport.ipv4Flow for its TCP flow.
     */
    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public int getSrcPort() {
        return srcPort;
    }

    public void setSrcPort(int srcPort) {
        this.srcPort = srcPort;
    }

    public int getDstPort() {
        return dstPort;
    }

    public void setDstPort(int dstPort) {
        this.dstPort = dstPort;
    }

    public long getOctets() {
        return octets;
    }

    public void setOctets(long octets) {
        this.octets = octets;
    }

    public long getPackets() {
        return packets;
    }

    public void setPackets(long packets) {
        this.packets = packets;
    }

    public long getFlowStartTime() {
        return flowStartTime;
    }

    public void setFlowStartTime(long flowStartTime) {
        this.flowStartTime = flowStartTime;
    }

    public long getFlowEndTime() {
        return flowEndTime;
    }

    public void setFlowEndTime(long flowEndTime) {
        this.flowEndTime = flowEndTime;
    }

    public long getCollectionTime() {
        return collectionTime;
    }

    public void setCollectionTime(long collectionTime) {
        this.collectionTime = collectionTime;
    }

    public int getSrcAS() {
        return srcAS;
    }

    public void setSrcAS(int srcAS) {
        this.srcAS = srcAS;
    }

    public int getDstAS() {
        return dstAS;
    }

    public void setDstAS(int dstAS) {
        this.dstAS = dstAS;
    }

    public int getTos() {
        return tos;
    }

    public void setTos(int tos) {
        this.tos = tos;
    }

    public int getTcpFlags() {
        return tcpFlags;
    }

    public void setTcpFlags(int tcpFlags) {
        this.tcpFlags = tcpFlags;
    }

    public long getNbarAppID() {
        return nbarAppID;
    }

    public void setNbarAppID(long nbarAppID) {
        this.nbarAppID = nbarAppID;
    }

    public byte[] getSrcMac() {
        return srcMac;
    }

    public void setSrcMac(byte[] srcMac) {
        this.srcMac = srcMac;
    }

    public byte[] getDstMac() {
        return dstMac;
    }

    public void setDstMac(byte[] dstMac) {
        this.dstMac = dstMac;
    }
}
