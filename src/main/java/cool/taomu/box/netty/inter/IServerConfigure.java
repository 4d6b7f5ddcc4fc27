/*
 * Callbacks NettyServer calls: bootstrap once before binding, then pipeline for each accepted
 * socket channel.
 */
package cool.taomu.box.netty.inter;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;

public interface IServerConfigure {
	
	void bootstrap(final ServerBootstrap bootstrap);
	
	void pipeline(final ChannelPipeline pipeline, final SocketChannel channel);

}
