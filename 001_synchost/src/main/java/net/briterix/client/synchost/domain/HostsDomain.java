/*
 * Holds one hosts entry: name, ip, comment, position index and a removal mark. The constructor
 * leaves ip null, so it must be set through the public field.
 */
package net.briterix.client.synchost.domain;

/**
 * 解析筛选HOSTS
 */
public class HostsDomain {
	
	    public String name;
		public String ip;
		public String  comment;
		public int index;
		public boolean isRemove;
		
		//取值
		public String getComment() {
			return comment;
		}
		
		//初始化
		public HostsDomain(String name,String comment,int index) {
			super();
			this.name = name;
			this.comment = comment;
			this.index = index;
			// Every new entry starts unmarked for removal.
			this.isRemove  = false;
		}
		
		public String getName() {
			return name;
		}
		public String getIp() {
			return ip;
		}
		public int getIndex(){
			return index;
		}
		
		public boolean isRemove(){
			
			return isRemove;
		}
		
		
		
}
