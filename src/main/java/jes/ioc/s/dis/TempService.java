/*
 * A Spring BaseBatchFunc whose call takes template, date and bank ids and does nothing.
 */
package jes.ioc.s.dis;

import jes.dis.model.BaseBatchFunc;

import org.springframework.stereotype.Service;

@Service
public class TempService implements BaseBatchFunc {
	@Override
	public void call(String templateId, String dataDate, String bankId){
	}

}
