/*
 * Declares the reader contract: connecting locally or by IP and port, choosing frequency, power,
 * session and Q from offered lists, reading, writing, locking and killing tags, inventory filtered
 * by EPC, TID or TD, QR scanning and LED lighting of tags. Event methods such as onTagReadedEvent
 * and onAnyTagReadedEvent sit on the same interface, so one implementation both issues commands
 * and receives their results.
 */
package com.calvovan.readerapi.interfaces;

import android.content.Context;

import com.calvovan.readerapi.base.Device;
import com.calvovan.readerapi.model.EpcInfo;
import com.calvovan.readerapi.model.TDModel;

import java.util.Hashtable;
import java.util.List;

public interface IReader {
  boolean initReader(Context context);
  boolean unitReader();

  /**
   * Overload that also takes an IP and port for the connection.
   */
  boolean initReader(Context context,String ip,int port);

  List<String> getFreList();
  boolean setWorkFre(int fre);
  int getWorkFre();

  List<String> getPowerList();
  boolean setPower(int power);
  /**
   * Takes a Hashtable of the same Integer-to-Integer shape that readPower returns, keyed by
   * antenna.
   */
  boolean setPower(Hashtable<Integer, Integer> ants);
  int getPower();
  Hashtable<Integer,Integer> readPower();

  boolean setInventoryModel(int model);
  List<String> getSessionList();
  boolean setSession(int session);
  int getSession();

  List<String> getQValueList();
  boolean setQvaule(int q);
  int getQvalue();

  /**
   * bank takes one of the Bank_ constants declared below; Password, epcID and data are raw byte
   * arrays.
   */
  boolean writeTagData(byte[] Password, byte[] epcID, int bank, int wordOffset, int wordCount, byte[] data);
  boolean readData();
  String readTagData(byte[] Password, byte[] uidHex,int bank, int wordPtr, int wordCnt);

  int writeEPC(String epc);
  int writeEpcAndPC(String epc);
  String readTd(String epc);
  String readTdFilter(String td);
  List<TDModel> readTDList(List<String> epcList);

  void OnEventEmbededDataEvent(List<TDModel> tagEpc);

  void readTDInventory();
  boolean isInventory();


  void stopReading();
   void inventoryByEpc(String epc, boolean isfocus);
  boolean inventoryAnyTag();
   void inventoryByTid(String tid);
   void inventoryByTd(String td);
   void inventoryByFindEpc(String epc);

  boolean inventoryTag();
  boolean inventoryByPC();
   boolean readFilterEpcData(String epc);
   boolean readFilterData(String epc);
  void setInventoryFilterEpc(String epc);
  void setInventoryAnts(int[] ants);
  boolean killTag(byte[] password, byte[] epc);
  boolean lockTag(byte[] password,byte[] epc,int lockaction);

  void initQR();
  void startScanQR();
  void stopScanQR();
  void unitQR();

  void  setReadMode(boolean once);

  boolean configConnectParameter();



  /**
   * Callbacks for single and batched tag reads; they are interface methods, so each implementation
   * must supply them.
   */
  void onTagReadedEvent(EpcInfo epc);
  void onAnyTagReadedEvent(List<EpcInfo> epcList);

  int ledFixedFrequency(String epc);
  int ledFixedFrequency(String epc,int power);
  int ledFixedFrequency(List<String> epcList);
  /**
   * Fullest overload, adding stay and interval times and a Device.LedFixedListener; the others
   * take one EPC, one EPC with a power, or a list.
   */
  int ledFixedFrequency(List<String> epcList, long stayTime, long intervalTime, Device.LedFixedListener listener);
  int inventoryLedTD(String epc, String hexTD);
  void inventoryByLightLed(String epc, boolean isfocus);
  void inventoryByLightLed(String epc);
  boolean securityDetection(String epc, int bank, int wordPtr, int wordCnt, boolean isFns, int count, int offset,
      int power);

  void onTagQrCodeEvent(EpcInfo epc);


  void ledFixedFrequencyStop();
  void ledFixedFrequencyStop(boolean isLed);
  void onGotPower(int p);

  /**
   * Memory bank numbers for the bank arguments of writeTagData, readTagData and securityDetection:
   * reserved, EPC, TID and user map to 0 through 3.
   */
  int Bank_RESERVED = 0;
  int Bank_EPC = 1;
  int Bank_TID = 2;
  int Bank_USER = 3;

  boolean customerIsolation(String epc);

  boolean customerIsolationAndInventory(String epc);

  void onAnyQrCodeEvent(List<EpcInfo> list);
}
