package com.ixmeno.lib.exchange.common;

/**
 * Класс ответа от сервера зависимых приложений
 */
public class Responce {
	
	protected int nResponceCode;		//код ответа
	protected String sAnswer;			//ответ сервера
	
	/**
	 * Возвращает код ответа сервера
	 */
	public int getResponceCode() {
		return nResponceCode; 
	}
	
	/**
	 * Возвращает ответ сервера
	 */
	public String getAnswer() {
		return sAnswer; 
	}
	
	/**
	 * Возвращает признак того, что код ответа равен 200
	 */
	public boolean isResponceCodeOk() {
		// Only exactly 200 counts as OK. Other 2xx codes do not.
		return (nResponceCode==200);
	}

}
