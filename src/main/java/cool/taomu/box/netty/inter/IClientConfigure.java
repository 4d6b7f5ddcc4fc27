/*
 * Callbacks NettyClient calls in order: bootstrap before connecting, pipeline for the new socket
 * channel, then channel once connected.
 */
package cool.taomu.box.netty.inter;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;

public interface IClientConfigure {
	
	void bootstrap(final Bootstrap bootstrap);
	
	void pipeline(final ChannelPipeline pipeline, final SocketChannel channel);

	void channel(final Channel channel);
}
