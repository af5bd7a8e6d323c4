package com.evrivo.developmentkit;

/**
 * The steps of one exchange with a reader, and scan restarts.
 */
public interface BleCommListener {
    void onBleCommConnect();

    void onBleCommStart(byte op);

    void onBleCommDataOut(byte op, byte[] data, int length);

    void onBleCommDataIn(byte op, byte[] data);

    void onBleCommOpCode(byte op, byte data);

    void onBleCommEnd(int bytesTransferred);

    void onBleCommDisconnected(boolean taskInterupted);

    void onBleCommAutoRestart(AutoRestartMode mode);
}
