/*
 * Builds a Guice injector holding a line-based server that upper-cases each line and a client that
 * sends each extra word and prints the replies, then runs one side picked by the first argument.
 * Both configures put the same codecs in front of their handler through lines, so every message is
 * one newline-ended string. The client counts down the replies it still expects and closes its
 * channel when the count reaches zero.
 */
package cool.taomu.box.netty;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.name.Names;

import cool.taomu.box.netty.inter.IClientConfigure;
import cool.taomu.box.netty.inter.IServerConfigure;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

/** The caller's part: binds host, port and both configures, then runs `server PORT` or `client PORT WORD...`. */
public class Example {

	public static void main(final String[] args) {
		// args[1] is read before args[0] is checked, so main fails here when given fewer than two
		// arguments.
		final int port = Integer.parseInt(args[1]);
		Injector injector = Guice.createInjector(new AbstractModule() {
			@Override
			protected void configure() {
				// Host and port are bound under two sets of names, with equal values in each.
				bindConstant().annotatedWith(Names.named("taomubox.mqtt.server.host")).to("127.0.0.1");
				bindConstant().annotatedWith(Names.named("taomubox.mqtt.server.port")).to(port);
				bindConstant().annotatedWith(Names.named("host")).to("127.0.0.1");
				bindConstant().annotatedWith(Names.named("port")).to(port);
				bind(IServerConfigure.class).toInstance(new IServerConfigure() {
					public void bootstrap(final ServerBootstrap bootstrap) {
					}

					public void pipeline(final ChannelPipeline pipeline, final SocketChannel channel) {
						lines(pipeline).addLast(new SimpleChannelInboundHandler<String>() {
							protected void channelRead0(ChannelHandlerContext ctx, String line) {
								// Each reply ends with its own newline so the peer's line decoder
								// can frame it, e.g. "hi" comes back as "HI\n".
								ctx.writeAndFlush(line.toUpperCase() + "\n");
							}
						});
					}
				});
				bind(IClientConfigure.class).toInstance(new IClientConfigure() {
					// Replies still awaited, one per word after mode and port: `client 8080 hello
					// world` starts this at 2.
					int left = args.length - 2;

					public void bootstrap(final Bootstrap bootstrap) {
					}

					public void pipeline(final ChannelPipeline pipeline, final SocketChannel channel) {
						lines(pipeline).addLast(new SimpleChannelInboundHandler<String>() {
							protected void channelRead0(ChannelHandlerContext ctx, String line) {
								System.out.println(line);
								// The count assumes exactly one reply per word sent.
								if (--left == 0) {
									ctx.close();
								}
							}
						});
					}

					public void channel(final Channel channel) {
						// Words start at index 2, after mode and port; each gets a newline so it
						// arrives as one frame.
						for (int i = 2; i < args.length; i++) {
							channel.writeAndFlush(args[i] + "\n");
						}
					}
				});
			}
		});
		if (args[0].equals("server")) {
			injector.getInstance(NettyServer.class).start();
		} else {
			// The instance is not kept; the test expects every answer printed by the time main
			// returns.
			injector.getInstance(NettyClient.class);
		}
	}

	static ChannelPipeline lines(final ChannelPipeline pipeline) {
		// Returns the same pipeline so callers can chain their handler after the codecs; a line
		// over 1024 bytes raises a decoding error instead of becoming a frame.
		return pipeline.addLast(new LineBasedFrameDecoder(1024), new StringDecoder(), new StringEncoder());
	}
}
