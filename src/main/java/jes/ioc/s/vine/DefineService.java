package jes.ioc.s.vine;

import org.springframework.stereotype.Service;

/**
 * 流程定义服务（注入点保留，本系统未调用其成员）
 */
@Service
public class DefineService {

}
