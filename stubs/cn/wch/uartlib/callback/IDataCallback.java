package cn.wch.uartlib.callback;

/**
 * Stand-in for the CH34X driver's data callback (see WCHUARTManager).
 */
public interface IDataCallback {
    void onData(int serialNumber, byte[] bytes, int length);
}
